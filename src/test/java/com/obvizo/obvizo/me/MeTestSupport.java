/*
 * Shared helpers for the user-area Robolectric tests. They create accounts on the test server
 * behind TestApp and log them in through the app's own login request, and they run single requests
 * synchronously by polling with TestApp.waitFor. They read the image and sms codes the server
 * recorded, fill in and click views by id, and wait for toasts. Codes are keyed by the session
 * cookie that the network layer stores in SpHelper, so session() only works after some request has
 * stored a cookie.
 */
package com.obvizo.obvizo.me;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.TestApp;
import com.obvizo.obvizo.model.UserInfo;
import com.obvizo.obvizo.net.HttpManage;
import com.obvizo.obvizo.net.NetDisposableInterface;
import com.obvizo.obvizo.net.UrlConfig;
import com.obvizo.obvizo.util.UserManager.SpHelper;
import com.obvizo.obvizo.util.UserManager.UserSession;

import org.robolectric.shadows.ShadowToast;

import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import com.obvizo.obvizo.net.model.ResultData;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

/** What the user-area tests share: fresh accounts, the codes the stand-in keeps, typing and toasts. */
class MeTestSupport {

    /**
     * Per-run counter that makes phone numbers taken within the same millisecond window differ.
     */
    private static final AtomicInteger next = new AtomicInteger();

    /** A phone number no other test has used in this run. */
    static String newPhone() {
        // Nine digits: the last six digits of the clock times 1000, plus the counter mod 1000. For
        // example, clock remainder 123456 and counter 7 give 123456007, so the phone is
        // "13123456007". The largest possible value is 999999999, so the number always has 11
        // digits.
        return "13" + String.format("%09d", (System.currentTimeMillis() % 1000000) * 1000 + next.incrementAndGet() % 1000);
    }

    /** A new account on the stand-in, logged in. */
    static JsonObject loggedInUser(String pwd) {
        return login(TestApp.server().accounts.create(newPhone(), pwd), pwd);
    }

    /** Logs the account in on the app's session as the login screen does. */
    static JsonObject login(JsonObject user, String pwd) {
        // The login reply is decoded into UserInfo and made the app's session, as the login screen
        // does. The phone comes from the server's account object, and the password is the one it
        // was created with.
        UserSession.userInfo = new Gson().fromJson(call(HttpManage.createApi().user_login(UrlConfig.getBaseUrl()
                + UrlConfig.USER_LOGIN_PATH, user.get("phone").getAsString(), pwd, "")), UserInfo.class);
        UserSession.save();
        return user;
    }

    /** A request through the app's network layer; waits for its data. */
    @SuppressWarnings("unchecked")
    static <T> T call(Observable<ResultData<T>> request) {
        // Slot 0 holds the success data and slot 1 the error message; either one being non-null
        // ends the wait.
        final Object[] reply = {null, null};
        // The toast flag is false, so a failure reaches only error() and the test, and the host
        // shows no toast.
        HttpManage.request(request, new NetDisposableInterface() {
            public CompositeDisposable getCompositeDisposable() {
                return new CompositeDisposable();
            }

            public void showToast(String msg) {
            }

            public void showLoginExpires() {
            }
        }, false, new HttpManage.ResultListener<T>() {
            public void success(T o) {
                // A null success payload is stored as "" so that completion is still detectable.
                reply[0] = o == null ? "" : o;
            }

            public void error(int code, String msg) {
                reply[1] = msg;
            }
        });
        TestApp.waitFor(() -> reply[0] != null || reply[1] != null);
        // A server or network error fails the calling test with the server's message.
        if (reply[1] != null) throw new AssertionError(reply[1]);
        return (T) reply[0];
    }

    static String session() {
        Set<String> cookies = SpHelper.getInstance().getValue("cookie", (Set<String>) null);
        // Takes the value after the first "=" of the first stored cookie. It returns null until a
        // request has stored cookies.
        return cookies == null ? null : cookies.iterator().next().split("=", 2)[1];
    }

    /** The picture code the stand-in drew for this session and type, once it has been fetched. */
    static String imageCode(String type) {
        // The server files image codes under "<session>:<type>", so this waits until both the
        // session cookie and that entry exist.
        TestApp.waitFor(() -> session() != null && codes("img").has(session() + ":" + type));
        return codes("img").get(session() + ":" + type).getAsString();
    }

    /**
     * The sms code the stand-in "sent" to the phone (it writes it to its log), once the app has taken
     * the send reply: its success starts the wait, which disables tvSendCode.
     */
    static String smsCode(Activity a, String phone) {
        // The sms entry can appear before the app has handled the reply, so the wait also requires
        // tvSendCode to be disabled.
        TestApp.waitFor(() -> codes("sms").has(phone) && !a.findViewById(R.id.tvSendCode).isEnabled());
        return codes("sms").get(phone).getAsString();
    }

    private static JsonObject codes(String kind) {
        return TestApp.server().obj("codes").getAsJsonObject(kind);
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Waits for a toast with this text. */
    static void toast(String text) {
        // Compares only the latest toast, so an expected toast that a later one replaces is never
        // matched.
        TestApp.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    static String field(JsonObject o, String name) {
        JsonElement e = o.get(name);
        // Returns null both for a missing member and for an explicit JSON null.
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }
}
