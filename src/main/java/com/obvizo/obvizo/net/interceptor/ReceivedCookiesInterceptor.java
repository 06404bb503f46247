/*
 * Saves cookies from the Set-Cookie response headers into the cookie preference that
 * AddCookiesInterceptor sends back, merging them by name with any cookies already stored.
 */
package com.obvizo.obvizo.net.interceptor;

import android.util.Log;

import com.obvizo.obvizo.util.UserManager.SpHelper;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import okhttp3.Interceptor;
import okhttp3.Response;

public class ReceivedCookiesInterceptor implements Interceptor {

    public ReceivedCookiesInterceptor() {

    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response originalResponse = chain.proceed(chain.request());
        // Responses without Set-Cookie leave the stored cookies untouched.
        if (!originalResponse.headers("Set-Cookie").isEmpty()) {
            // 按名称合并：新值只替换同名的 cookie，之前保存的其它 cookie 保留
            Set<String> cookies = new HashSet<>(SpHelper.getInstance().getValue("cookie", new HashSet<String>()));
            for (String header : originalResponse.headers("Set-Cookie")){
                // Only the name=value part before the first semicolon is kept; for example
                // 'sid=abc; Path=/' is stored as 'sid=abc' after any earlier 'sid=' entry is
                // removed.
                String name = header.split(";")[0].split("=")[0];
                for (Iterator<String> it = cookies.iterator(); it.hasNext(); ) {
                    if (it.next().split("=")[0].equals(name)) it.remove();
                }
                cookies.add(header.split(";")[0]);
                // 只记录 cookie 名称，不记录值
                Log.e("ReceivedCook",header.split(";")[0].split("=")[0]);
            }
            SpHelper.getInstance().putValue("cookie",cookies).apply();
        }
        return originalResponse;
    }
}
