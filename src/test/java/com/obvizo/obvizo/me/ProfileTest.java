/*
 * Robolectric tests of the profile screen, the settings screen and the web page screen. Each test
 * logs in a fresh account on the test server, drives the screen through MeTestSupport's type/click
 * helpers, and waits for the resulting toast. It then checks both UserSession and the server's
 * account object. That object is the one accounts.create returned, and the server updates it in
 * place, so the same reference shows what was saved.
 */
package com.obvizo.obvizo.me;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Switch;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.TestApp;
import com.obvizo.obvizo.activity.WebActivity;
import com.obvizo.obvizo.activity.user.MyDataActivity;
import com.obvizo.obvizo.activity.user.SystemSetupActivity;
import com.obvizo.obvizo.model.Const;
import com.obvizo.obvizo.net.UrlConfig;
import com.obvizo.obvizo.util.UserManager.SpHelper;
import com.obvizo.obvizo.util.UserManager.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import static com.obvizo.obvizo.me.MeTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Test
    public void profileSavedAvatarUploadedPhoneChanged() throws Exception {
        JsonObject user = loggedInUser("secret1");
        String oldPhone = field(user, "phone");
        // The screen fills its fields from the logged-in session, so login must have finished
        // before setup.
        MyDataActivity a = Robolectric.buildActivity(MyDataActivity.class).setup().get();
        assertEquals(field(user, "nickname"), text(a.getWindow().getDecorView(), R.id.etNickname));
        type(a, R.id.etNickname, "夜猫球迷");
        click(a, R.id.rbWoman);
        click(a, R.id.btnSave);
        toast("保存成功");
        assertEquals("夜猫球迷", UserSession.getUser().nickname);
        // Choosing rbWoman is stored as sex "2" in both the session and the server account.
        assertEquals("2", UserSession.getUser().sex);
        assertEquals("夜猫球迷", field(user, "nickname"));
        assertEquals("2", field(user, "sex"));

        // the avatar picked from the gallery is uploaded, and the session takes its new address
        click(a, R.id.ivHead);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // These bytes are written to a temp file and handed back as the gallery result. The upload
        // is then read back from the returned address and must match them byte for byte.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1, 2, 3};
        File file = File.createTempFile("avatar", ".png");
        Files.write(file.toPath(), png);
        // Answers the pick request that the avatar click started, as if the gallery had returned
        // this file.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        toast("头像已更新");
        String head = UserSession.getUser().head_pic;
        assertEquals(field(user, "head_pic"), head);
        // head_pic is a URL the server serves, so reading it proves the upload arrived unchanged.
        try (InputStream in = new URL(head).openStream()) {
            assertArrayEquals(png, readAll(in));
        }

        // the phone: the current one is verified by sms, then the new one
        click(a, R.id.tvChangePhone);
        // Image code type "22" belongs to verifying the current phone; type "23" is used below for
        // the new phone.
        type(a, R.id.etImgCode, imageCode("22"));
        click(a, R.id.tvSendCode);
        type(a, R.id.etSmsCode, smsCode(a, oldPhone));
        click(a, R.id.btnPhone);
        // Only a correct first code turns the button into the confirm step; until then etPhone
        // stays disabled.
        TestApp.waitFor(() -> "确认更换".equals(text(a.getWindow().getDecorView(), R.id.btnPhone)));
        String newPhone = newPhone();
        type(a, R.id.etPhone, newPhone);
        type(a, R.id.etImgCode, imageCode("23"));
        click(a, R.id.tvSendCode);
        type(a, R.id.etSmsCode, smsCode(a, newPhone));
        click(a, R.id.btnPhone);
        toast("手机号已更换");
        assertEquals(newPhone, UserSession.getUser().phone);
        assertEquals(newPhone, field(user, "phone"));
    }

    @Test
    public void emptyNicknameAndWrongSmsCodeChangeNothing() {
        JsonObject user = loggedInUser("secret1");
        MyDataActivity a = Robolectric.buildActivity(MyDataActivity.class).setup().get();
        // A single space counts as empty, so the save is rejected before any request.
        type(a, R.id.etNickname, " ");
        click(a, R.id.btnSave);
        // Read without waiting, because the empty-nickname check shows its toast synchronously on
        // the click.
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
        click(a, R.id.tvChangePhone);
        type(a, R.id.etImgCode, imageCode("22"));
        click(a, R.id.tvSendCode);
        String sms = smsCode(a, field(user, "phone"));
        // Chooses a code that differs from the real one whatever the server drew.
        type(a, R.id.etSmsCode, sms.equals("111111") ? "222222" : "111111");
        click(a, R.id.btnPhone);
        toast("短信验证码错误");
        assertEquals("下一步", text(a.getWindow().getDecorView(), R.id.btnPhone));
        // After a wrong code the screen stays on the first step, and the nickname stays as
        // created.
        assertFalse(a.findViewById(R.id.etPhone).isEnabled());
        assertEquals(field(user, "nickname"), UserSession.getUser().nickname);
    }

    @Test
    public void settingsMobileDataSwitchKeptFeedbackSentPasswordChanged() {
        JsonObject user = loggedInUser("secret1");
        SystemSetupActivity a = Robolectric.buildActivity(SystemSetupActivity.class).setup().get();
        Switch mobileData = (Switch) a.findViewById(R.id.switchNonWifi);
        assertFalse(mobileData.isChecked());
        mobileData.performClick();
        assertTrue(SpHelper.getInstance().getBoolean(Const.SP_IS_NON_WIFI_PLAY, false));
        // A second instance reads the stored flag, which proves the switch state outlives the
        // screen.
        SystemSetupActivity again = Robolectric.buildActivity(SystemSetupActivity.class).setup().get();
        assertTrue(((Switch) again.findViewById(R.id.switchNonWifi)).isChecked());

        click(a, R.id.btnFeedback);
        assertEquals("请输入反馈内容", ShadowToast.getTextOfLatestToast());
        type(a, R.id.etFeedback, "比赛直播偶尔卡顿");
        type(a, R.id.etContact, "qq:10086");
        click(a, R.id.btnFeedback);
        toast("感谢您的反馈");
        // The server appends each feedback to user_records, so the newest one is the last element.
        JsonArray feedback = TestApp.server().obj("user_records").getAsJsonArray("feedback");
        JsonObject sent = feedback.get(feedback.size() - 1).getAsJsonObject();
        assertEquals("比赛直播偶尔卡顿", field(sent, "content"));
        // The feedback is linked to the logged-in account's uuid.
        assertEquals(field(user, "uuid"), field(sent, "uuid"));

        // A wrong old password must be rejected before the correct one is accepted, and the
        // server's pwd changes only on the second try.
        type(a, R.id.etOldPwd, "wrong00");
        type(a, R.id.etNewPwd, "newpwd1");
        click(a, R.id.btnPwd);
        toast("原密码错误");
        type(a, R.id.etOldPwd, "secret1");
        click(a, R.id.btnPwd);
        toast("密码修改成功");
        assertEquals("newpwd1", field(user, "pwd"));
    }

    @Test
    public void webPageOpensWithItsTitle() {
        String[][] pages = {{UrlConfig.MY_RANK + "u10001", "我的等级"}, {UrlConfig.MY_TASK + "u10001", "任务中心"}};
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        for (String[] page : pages) {
            // start() only fires an intent. The intent is captured from the host and used to build
            // the real WebActivity.
            WebActivity.start(host, page[0], page[1]);
            Intent intent = shadowOf(host).getNextStartedActivity();
            WebActivity a = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
            assertEquals(page[1], text(a.getWindow().getDecorView(), R.id.tvTitle));
            // The WebView must have loaded exactly the URL that was passed in.
            assertEquals(page[0], shadowOf((android.webkit.WebView) a.findViewById(R.id.wvContent)).getLastLoadedUrl());
        }
    }

    static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Copies in 4096-byte chunks until read returns end of stream.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
