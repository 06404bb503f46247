/*
 * Rewrites every request so that it carries the app version and device type as query parameters
 * and a signed time header, then passes it on.
 */
package com.obvizo.obvizo.net.interceptor;

import com.obvizo.obvizo.application.MainApplication;
import com.obvizo.obvizo.util.CodecUtil;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class AddParameterInterceptor implements Interceptor {
    public AddParameterInterceptor() {
        super();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        HttpUrl url=chain.request().url();
        HttpUrl.Builder urlBuilder=url.newBuilder();
        // addQueryParameter appends, so a request that already has a v or devicetype parameter
        // ends up with two values rather than one.
        urlBuilder.addQueryParameter("v", MainApplication.versionCode+"");
        urlBuilder.addQueryParameter("devicetype","1");//设备类型：1 安卓
        HttpUrl resultUrl=urlBuilder.build();
        // Whole seconds since the epoch, placed between fixed markers and passed to
        // CodecUtil.sign, so the header value changes each second.
        long now=System.currentTimeMillis()/1000;
        builder.addHeader("V-t", CodecUtil.sign("SouMi_"+now+"_SouMiEnd"));
        builder.url(resultUrl);
        return chain.proceed(builder.build());
    }
}
