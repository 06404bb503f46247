/*
 * Adds every cookie string saved under the cookie preference to each outgoing request as its own
 * Cookie header, then passes the request on; ReceivedCookiesInterceptor fills that same
 * preference.
 */
package com.obvizo.obvizo.net.interceptor;

import android.util.Log;

import com.obvizo.obvizo.util.UserManager.SpHelper;

import java.io.IOException;
import java.util.Set;

import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.Request;

public class AddCookiesInterceptor implements Interceptor {

    public AddCookiesInterceptor() {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        Set<String> cookies = SpHelper.getInstance().getValue("cookie",(Set<String>)null);
        // When no set is stored, the request goes out with no added headers.
        if(cookies!=null){
            for (String cookie : cookies) {
                builder.addHeader("Cookie", cookie);
                // 只记录 cookie 名称，不记录值
                Log.e("header", "----------AddCookiesInterceptor head=" + cookie.split("=")[0]);
            }
        }
        return chain.proceed(builder.build());
    }
}
