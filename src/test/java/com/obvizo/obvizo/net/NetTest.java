/*
 * Robolectric tests of the request path in HttpManage. A request goes through the Retrofit API to
 * the test server, and its outcome reaches a ResultListener, optionally with a toast on the host.
 * Host records the toasts, and Result records the data, the code and whether success ran on the
 * main looper. Other tests cover cookie storage and resending, the common query parameters,
 * serialization of schedule data, and how UrlConfig builds the base address from the static
 * BASE_IP and the SP_URL setting.
 */
package com.obvizo.obvizo.net;

import android.os.Looper;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.gson.JsonObject;
import com.obvizo.obvizo.TestApp;
import com.obvizo.obvizo.application.MainApplication;
import com.obvizo.obvizo.model.MatchDate;
import com.obvizo.obvizo.model.UserInfo;
import com.obvizo.obvizo.util.UserManager.SpHelper;

import io.reactivex.disposables.CompositeDisposable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NetTest {

    /** A request host as the screens are: it owns the disposables and shows toasts. */
    static class Host implements NetDisposableInterface {
        /**
         * Owned by the host, as it would be by a screen, so the request's disposable has a
         * lifetime to join.
         */
        final CompositeDisposable disposable = new CompositeDisposable();
        final List<String> toasts = new ArrayList<>();

        public CompositeDisposable getCompositeDisposable() {
            return disposable;
        }

        public void showToast(String msg) {
            toasts.add(msg);
        }

        public void showLoginExpires() {
        }
    }

    static class Result<O> implements HttpManage.ResultListener<O> {
        O data;
        /**
         * Integer rather than int, so that null means no reply yet, which is what the waits poll
         * for.
         */
        Integer code;
        String msg;
        boolean onMain;

        public void success(O o) {
            data = o;
            // Success is recorded as code 0, so either outcome sets code.
            code = 0;
            // Recorded on success only; error replies leave it false.
            onMain = Looper.myLooper() == Looper.getMainLooper();
        }

        public void error(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }
    }

    @Test
    public void successReachesListenerOnMainThreadDecoded() {
        Host host = new Host();
        Result<Map<String, String>> result = new Result<>();
        // The third argument is the toast flag. It is true here, and the test still expects no
        // toast because the request succeeds.
        HttpManage.request(HttpManage.createApi().getChatInfo(UrlConfig.getBaseIP() + "v1/chat.json"), host, true, result);
        TestApp.waitFor(() -> result.code != null);
        assertEquals(0, (int) result.code);
        assertTrue(result.onMain);
        assertEquals("球迷公共聊天室", result.data.get("title"));
        assertTrue(host.toasts.isEmpty());
    }

    @Test
    public void serverErrorGivesItsCodeMessageAndToast() {
        Host host = new Host();
        Result<JsonObject> result = new Result<>();
        HttpManage.request(HttpManage.createApi().user_login(UrlConfig.getBaseUrl() + UrlConfig.USER_LOGIN_PATH,
                "13800000001", "wrong", ""), host, true, result);
        TestApp.waitFor(() -> result.code != null);
        // The server's own code and message reach error() unchanged, and with the flag set the
        // message is also toasted.
        assertEquals(401, (int) result.code);
        assertEquals("密码错误", result.msg);
        assertEquals("密码错误", host.toasts.get(0));

        Host quiet = new Host();
        Result<JsonObject> second = new Result<>();
        HttpManage.request(HttpManage.createApi().user_login(UrlConfig.getBaseUrl() + UrlConfig.USER_LOGIN_PATH,
                "13800000001", "wrong", ""), quiet, false, second);
        TestApp.waitFor(() -> second.code != null);
        assertTrue(quiet.toasts.isEmpty());
    }

    @Test
    public void unreachableServerGivesNetworkError() {
        Host host = new Host();
        Result<UserInfo> result = new Result<>();
        // Nothing listens on port 1, so the connection fails and the subscriber's default network
        // error code and message are used.
        HttpManage.request(HttpManage.createApi().getUserInfo("http://localhost:1/api/v1/user/user_info/u10001"), host, false, result);
        TestApp.waitFor(() -> result.code != null);
        assertEquals(ResultDataSubscriber.NET_ERROR_DEFAULT_CODE, (int) result.code);
        assertEquals("网络异常，请检查您的网络状态！", result.msg);
    }

    @Test
    public void cookiesAndParametersReachTheServer() {
        Host host = new Host();
        Result<Map<String, String>> first = new Result<>();
        HttpManage.request(HttpManage.createApi().getChatInfo(UrlConfig.getBaseIP() + "v1/chat.json"), host, false, first);
        TestApp.waitFor(() -> first.code != null);
        Set<String> stored = SpHelper.getInstance().getValue("cookie", (Set<String>) null);
        assertNotNull(stored);
        // The first reply's Set-Cookie is stored in SpHelper under "cookie" as a set of
        // "name=value" strings.
        String session = stored.iterator().next();
        assertTrue(session.startsWith("PHPSESSID="));

        Result<JsonObject> login = new Result<>();
        HttpManage.request(HttpManage.createApi().user_login(UrlConfig.getBaseUrl() + UrlConfig.USER_LOGIN_PATH,
                "13800000001", "123456", ""), host, false, login);
        TestApp.waitFor(() -> login.code != null);
        assertEquals(0, (int) login.code);
        assertEquals("u10001", login.data.get("uuid").getAsString());
        // The login reply must not carry the password.
        assertNull(login.data.get("pwd"));
        // The server's last request shows what the client sent: the stored session cookie, the
        // version code and device type as query parameters, and a V-t header.
        server.StubServer.Req last = TestApp.server().last;
        assertEquals(session, "PHPSESSID=" + last.session());
        assertEquals(MainApplication.versionCode + "", last.query.get("v"));
        assertEquals("1", last.query.get("devicetype"));
        assertNotNull(last.header("V-t"));
        // the session now belongs to the user
        assertEquals("u10001", last.user().get("uuid").getAsString());
    }

    @Test
    public void aNewCookieKeepsTheStoredOnes() {
        // A cookie stored before any request, to check that a new Set-Cookie is added to it rather
        // than replacing it.
        SpHelper.getInstance().putValue("cookie", new HashSet<>(Arrays.asList("lang=zh"))).commit();
        Result<Map<String, String>> first = new Result<>();
        HttpManage.request(HttpManage.createApi().getChatInfo(UrlConfig.getBaseIP() + "v1/chat.json"), new Host(), false, first);
        TestApp.waitFor(() -> first.code != null);
        Set<String> stored = SpHelper.getInstance().getValue("cookie", (Set<String>) null);
        // One stored entry plus the session cookie from the reply gives 2.
        assertEquals(2, stored.size());
        assertTrue(stored.contains("lang=zh"));

        // the next call sends both
        Result<Map<String, String>> second = new Result<>();
        HttpManage.request(HttpManage.createApi().getChatInfo(UrlConfig.getBaseIP() + "v1/chat.json"), new Host(), false, second);
        TestApp.waitFor(() -> second.code != null);
        assertEquals("zh", TestApp.server().last.cookies.get("lang"));
        // stored was read earlier, so the session the server saw on the second call must match the
        // cookie the first call stored.
        assertTrue(stored.contains("PHPSESSID=" + TestApp.server().last.session()));
    }

    @Test
    public void scheduleDaySerializesWithItsMatches() throws Exception {
        Result<List<MatchDate>> result = new Result<>();
        HttpManage.request(HttpManage.createApi().getMatch(UrlConfig.getBaseIP() + "v1/match_all.json"), new Host(), false, result);
        TestApp.waitFor(() -> result.code != null);
        MatchDate day = result.data.get(0);
        assertFalse(day.data.isEmpty());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A round trip through Java serialization must keep the nested match list.
        new ObjectOutputStream(bytes).writeObject(day);
        MatchDate copy = (MatchDate) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(day.data.get(0).home_name, copy.data.get(0).home_name);
    }

    @Test
    public void defaultBaseUsesHttps() {
        // BASE_IP is static and shared by tests, so it is reset before and after, and an empty
        // SP_URL selects the default.
        UrlConfig.BASE_IP = UrlConfig.DEFAULT_IP;
        SpHelper.getInstance().putString("SP_URL", "").commit();
        assertTrue(UrlConfig.getBaseUrl().startsWith("https://api.matchlive.example"));
        UrlConfig.BASE_IP = UrlConfig.DEFAULT_IP;
    }

    @Test
    public void baseIpFollowsTheSetting() {
        UrlConfig.BASE_IP = UrlConfig.DEFAULT_IP;
        SpHelper.getInstance().putString("SP_URL", "").commit();
        assertEquals(UrlConfig.DEFAULT_IP, UrlConfig.getBaseIP());
        SpHelper.getInstance().putString("SP_URL", "http://localhost:8123/").commit();
        assertEquals("http://localhost:8123/", UrlConfig.getBaseIP());
        assertEquals("http://localhost:8123/api/", UrlConfig.getBaseUrl());
        UrlConfig.BASE_IP = UrlConfig.DEFAULT_IP;
    }

    @Test
    public void applicationStarts() {
        assertNotNull(MainApplication.appContext);
        assertTrue(Fresco.hasBeenInitialized());
        // The same version code is the "v" query value checked in the cookie test.
        assertEquals(1, MainApplication.versionCode);
    }
}
