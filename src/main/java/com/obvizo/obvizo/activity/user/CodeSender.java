/*
 * Drives the picture code and sms code inputs shared by the login and profile screens. setType
 * chooses the picture address, the sms type and the preference key for the resend wait, then draws
 * a new picture and refreshes the send button. send checks the phone and picture code, asks the
 * server for an sms, stores the send time under timeKey, and starts a once-a-second countdown on
 * the main thread through tick and showWait. The host must call stop when it is destroyed so that
 * no tick is left pending.
 */
package com.obvizo.obvizo.activity.user;

import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvizo.obvizo.R;
import com.obvizo.obvizo.base.BaseActivity;
import com.obvizo.obvizo.net.HttpManage;
import com.obvizo.obvizo.net.UrlConfig;
import com.obvizo.obvizo.net.interceptor.AddCookiesInterceptor;
import com.obvizo.obvizo.net.interceptor.ReceivedCookiesInterceptor;
import com.obvizo.obvizo.util.UserManager.SpHelper;

import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 验证码: the picture code of one type, which the server draws and keeps for this session (so it is
 * fetched with the session's cookies), and the sms code sent after it, with the 60-second resend
 * wait kept under a Const.CodeTime key. Works on the views of layout_me_code and etPhone.
 */
class CodeSender {

    /**
     * Resend wait in milliseconds: 60 × 1000 = 60 000.
     */
    static final long WAIT = 60 * 1000;
    /**
     * Built on first use in loadImage and then shared by every CodeSender, together with its
     * cookie interceptors.
     */
    private static OkHttpClient client;

    final BaseActivity host;
    final EditText phoneInput, imageCodeInput, smsCodeInput;
    final ImageView imageView;
    final TextView sendView;
    /**
     * Bound to the main looper, so tick updates the send button on the UI thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by setType; loadImage and send use them, so setType must run before either.
     */
    String imageUrl, type, timeKey;

    /**
     * Each run redraws the countdown, and showWait posts the next run while time is left, so the
     * tick repeats itself until the wait ends.
     */
    final Runnable tick = new Runnable() {
        @Override
        public void run() {
            showWait();
        }
    };

    CodeSender(BaseActivity host, View root) {
        this.host = host;
        phoneInput = root.findViewById(R.id.etPhone);
        imageCodeInput = root.findViewById(R.id.etImgCode);
        smsCodeInput = root.findViewById(R.id.etSmsCode);
        imageView = root.findViewById(R.id.ivImgCode);
        sendView = root.findViewById(R.id.tvSendCode);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadImage();
            }
        });
        sendView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
    }

    /** Switches to a code type (UrlConfig.IMAGE_CODE_*): draws its picture code and shows its wait. */
    void setType(String imageUrl, String type, String timeKey) {
        this.imageUrl = imageUrl;
        this.type = type;
        this.timeKey = timeKey;
        // Clearing both codes prevents text typed for the previous type from being sent under the
        // new one.
        imageCodeInput.setText("");
        smsCodeInput.setText("");
        loadImage();
        showWait();
    }

    String smsCode() {
        return smsCodeInput.getText().toString().trim();
    }

    void loadImage() {
        if (client == null) {
            client = new OkHttpClient.Builder().addInterceptor(new AddCookiesInterceptor())
                    .addInterceptor(new ReceivedCookiesInterceptor()).build();
        }
        // The picture address is the base url followed by the imageUrl of the current type.
        final Request request = new Request.Builder().url(UrlConfig.getBaseUrl() + imageUrl).build();
        // The subscription goes into the host's CompositeDisposable, so the host holds it together
        // with its other requests.
        host.getCompositeDisposable().add(Observable.fromCallable(new Callable<byte[]>() {
            @Override
            public byte[] call() throws Exception {
                // Runs on an io thread; the finally block closes the response even when reading
                // the body throws.
                Response response = client.newCall(request).execute();
                try {
                    return response.body().bytes();
                } finally {
                    response.close();
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<byte[]>() {
            @Override
            public void accept(byte[] png) {
                // Decoding happens on the main thread; if any step fails, the error consumer shows
                // a retry toast and a tap on the image calls loadImage again.
                imageView.setImageBitmap(BitmapFactory.decodeByteArray(png, 0, png.length));
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) {
                host.showToast("图形验证码加载失败，点击重试");
            }
        }));
    }

    /** Sends the sms code to the phone once the picture code is filled in; not while waiting. */
    void send() {
        // Taps during the wait do nothing, although the button is also disabled at that time.
        if (waitLeft() > 0) {
            return;
        }
        String phone = phoneInput.getText().toString().trim();
        String imageCode = imageCodeInput.getText().toString().trim();
        // Accepts exactly 11 digits starting with 1: "13800000000" passes, while "23800000000" and
        // "1380000000" (ten digits) are rejected.
        if (!phone.matches("1\\d{10}")) {
            host.showToast("请输入正确的手机号");
            return;
        }
        if (imageCode.isEmpty()) {
            host.showToast("请输入图形验证码");
            return;
        }
        HttpManage.request(HttpManage.createApi().sms_send(UrlConfig.getBaseUrl() + UrlConfig.SMS_CODE_PATH, phone, imageCode, type),
                host, true, new HttpManage.ResultListener<String>() {
                    @Override
                    public void success(String o) {
                        host.showToast("验证码已发送");
                        // The send time is committed under timeKey, so the wait continues after
                        // the screen is reopened and each code type keeps its own wait.
                        SpHelper.getInstance().put(timeKey, System.currentTimeMillis()).commit();
                        showWait();
                    }

                    @Override
                    public void error(int code, String msg) {
                        // a picture code serves one try: draw the next one
                        loadImage();
                    }
                });
    }

    long waitLeft() {
        // Time left is 60 000 minus the time since the stored send: sent 15 000 ms ago gives 45
        // 000; nothing stored reads 0 and gives a large negative value, meaning no wait.
        long left = WAIT - (System.currentTimeMillis() - SpHelper.getInstance().getLong(timeKey, 0));
        // A value above WAIT happens only when the stored time is later than now, and that case is
        // treated as no wait.
        return left > WAIT ? 0 : left;
    }

    void showWait() {
        // Drops any pending tick first, so only one countdown is ever scheduled.
        handler.removeCallbacks(tick);
        long left = waitLeft();
        sendView.setEnabled(left <= 0);
        if (left > 0) {
            // Rounds up to whole seconds: 44 200 ms left gives (44 200 + 999) / 1000 = 45, shown
            // as "45s".
            sendView.setText((left + 999) / 1000 + "s");
            handler.postDelayed(tick, 1000);
        } else {
            sendView.setText("获取验证码");
        }
    }

    void stop() {
        // Cancels the pending tick; the send time stays stored.
        handler.removeCallbacks(tick);
    }
}
