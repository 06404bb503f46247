package com.obvizo.obvizo.net.interceptor;

import android.util.Log;

import com.obvizo.obvizo.util.UserManager.SpHelper;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import okhttp3.Interceptor;
import okhttp3.Response;

public class ReceivedCookiesInterceptor implements Interceptor {

    public ReceivedCookiesInterceptor() {

    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response originalResponse = chain.proceed(chain.request());
        if (!originalResponse.headers("Set-Cookie").isEmpty()) {
            Set<String> cookies = new HashSet<>();
            for (String header : originalResponse.headers("Set-Cookie")){
                cookies.add(header.split(";")[0]);
                // 只记录 cookie 名称，不记录值
                Log.e("ReceivedCook",header.split(";")[0].split("=")[0]);
            }
            SpHelper.getInstance().putValue("cookie",cookies).apply();
        }
        return originalResponse;
    }
}
