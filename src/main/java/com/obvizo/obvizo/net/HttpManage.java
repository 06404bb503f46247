/*
 * Builds the one shared HttpApi instance and runs its calls. createApi configures OkHttp and
 * Retrofit once and caches the result in a static field. request subscribes an endpoint's
 * Observable on an I/O thread, delivers results on the main thread, and adapts
 * ResultDataSubscriber's callbacks to a simple ResultListener. The subscriber registers with the
 * host's CompositeDisposable, so the host can cancel outstanding calls by clearing it.
 */
package com.obvizo.obvizo.net;

import android.os.Build;

import com.obvizo.obvizo.net.gson.GsonConverterFactory;
import com.obvizo.obvizo.net.interceptor.AddCookiesInterceptor;
import com.obvizo.obvizo.net.interceptor.AddParameterInterceptor;
import com.obvizo.obvizo.net.interceptor.LogInterceptor;
import com.obvizo.obvizo.net.interceptor.ReceivedCookiesInterceptor;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.schedulers.Schedulers;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.ConnectionPool;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class HttpManage {

    /**
     * Callback pair for request: success receives the unwrapped data, and error receives either a
     * server code or one of ResultDataSubscriber's negative network codes, with a message.
     */
    public interface ResultListener<O> {
        void success(O o);

        void error(int code, String msg);
    }

    public interface UpLoadResultListener<O> extends ResultListener<O> {
        void onLoading(long total, long progress);
    }

    public static HttpApi mHttpApi;

    /**
     * Synchronized so that concurrent first calls build only one client. Later calls return the
     * cached instance, so the base URL is read only once, at first creation.
     */
    public synchronized static HttpApi createApi() {
        if (mHttpApi == null) {

            // OkHttp runs application interceptors in the order they are added, so the log
            // interceptor, added last, sees each request after the other three have handled it.
            // The pool keeps at most 5 idle connections for 1 second.
            OkHttpClient.Builder httpClientBuilder = new OkHttpClient().newBuilder()
                    .addInterceptor(new AddCookiesInterceptor())
                    .addInterceptor(new ReceivedCookiesInterceptor())
                    .addInterceptor(new AddParameterInterceptor())
                    .addInterceptor(new LogInterceptor())
                    .connectionPool(new ConnectionPool(5, 1, TimeUnit.SECONDS))
                    .retryOnConnectionFailure(true);
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                // compat TLS socket factory for old devices, backed by the platform's default trust store
                X509TrustManager trustManager = null;
                try {
                    TrustManagerFactory trustManagerFactory =
                            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    // Initialising with a null KeyStore loads the platform's default trust
                    // anchors, and the loop keeps the first X509TrustManager it finds.
                    trustManagerFactory.init((KeyStore) null);
                    for (TrustManager manager : trustManagerFactory.getTrustManagers()) {
                        if (manager instanceof X509TrustManager) {
                            trustManager = (X509TrustManager) manager;
                            break;
                        }
                    }
                } catch (GeneralSecurityException e) {
                    // keep the client's default SSL setup
                    trustManager = null;
                }
                if (trustManager != null) {
                    httpClientBuilder.sslSocketFactory(new SSLSocketFactoryCompat(trustManager), trustManager);
                }
            }
            // Converter factories are consulted in the order added, so the Gson factory is asked
            // first for each body type, and the scalars factory only for types it declines.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(UrlConfig.getBaseIP())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(httpClientBuilder.build())
                    .build();

            mHttpApi = retrofit.create(HttpApi.class);
        }
        return mHttpApi;
    }

    public static RequestBody createRequestBodyText(String text) {
        return RequestBody.create(MediaType.parse("text/plain"), text);
    }

    /**
     * The observable must emit IResultData values whose data is of type O, because the cast to the
     * subscriber's Observer type is unchecked and a mismatch surfaces only at runtime.
     */
    public static <T, O> void request(Observable<T> observable, NetDisposableInterface disposableInterface, boolean isShowToast, final ResultListener<O> listener) {
        // The subscriber's constructor reads disposableInterface immediately, so it must be
        // non-null; listener may be null.
        ResultDataSubscriber<O> subscriber = new ResultDataSubscriber<O>(disposableInterface, isShowToast) {
            @Override
            public void onSuccess(int code, O o) {
                if (listener != null) listener.success(o);
            }

            @Override
            public void onError(int code, String msg) {
                // Calling super first shows the toast, subject to isShowToast, before the
                // listener's error handler runs.
                super.onError(code, msg);
                if (listener != null) listener.error(code, msg);
            }

            @Override
            public void onComplete() {

            }
        };
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Observer<? super T>) subscriber);

    }
}
