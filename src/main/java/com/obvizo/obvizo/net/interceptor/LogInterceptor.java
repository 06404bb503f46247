/*
 * Logs the URL of each request and the full response body text once the call completes, then
 * returns the response unchanged.
 */
package com.obvizo.obvizo.net.interceptor;

import android.util.Log;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSource;

public class LogInterceptor implements Interceptor{
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request=chain.request();
        Response response= chain.proceed(chain.request());
        BufferedSource source=response.body().source();
        // Buffering the whole body and reading from a clone leaves the original buffer unread, so
        // later code can still consume the body.
        source.request(Long.MAX_VALUE); // Buffer the entire body.
        Buffer buffer=source.buffer();
        Charset charset= Charset.forName("UTF-8");
        Log.e("HttpLog",request.url().toString());
        Log.e("HttpLog",buffer.clone().readString(charset));
        return response;
    }
}
