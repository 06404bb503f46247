/*
 * Robolectric tests for LoginActivity's register, forgotten-password and login modes, plus logout
 * from SystemSetupActivity, against the TestApp server. MeTestSupport helpers type into fields,
 * click views, read the current picture code and fetch the SMS code the server issued, so each
 * flow runs as a user would: phone, picture code, send SMS, SMS code, password, submit. Results
 * are checked in UserSession, SpHelper storage and the server's account list.
 */
package com.obvizo.obvizo.me;

import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.TestApp;
import com.obvizo.obvizo.activity.user.LoginActivity;
import com.obvizo.obvizo.activity.user.SystemSetupActivity;
import com.obvizo.obvizo.model.Const;
import com.obvizo.obvizo.util.UserManager.SpHelper;
import com.obvizo.obvizo.util.UserManager.UserSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

import static com.obvizo.obvizo.me.MeTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    static LoginActivity open() {
        // Each call builds a new LoginActivity through full setup, so two can be open at once, as
        // the resend-wait test needs.
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    static String title(LoginActivity a) {
        // The title shows which mode the screen is in: register, find password or login.
        return ((TextView) a.findViewById(R.id.tvTitle)).getText().toString();
    }

    @Test
    public void registerWithPictureAndSmsCodeLogOutAndLogInAgain() {
        LoginActivity a = open();
        click(a, R.id.tvRegister);
        assertEquals("注册", title(a));
        String phone = newPhone();
        type(a, R.id.etPhone, phone);
        // Registering uses picture code "21" and password reset uses "24"; typing the current code
        // lets the SMS request pass.
        type(a, R.id.etImgCode, imageCode("21"));
        click(a, R.id.tvSendCode);
        toast("验证码已发送");
        type(a, R.id.etSmsCode, smsCode(a, phone));
        type(a, R.id.etPwd, "secret1");
        click(a, R.id.btnSubmit);
        // A successful submit finishes the screen; the session and the server then hold the same
        // phone.
        TestApp.waitFor(a::isFinishing);
        assertEquals(phone, UserSession.getUser().phone);
        assertEquals(phone, field(TestApp.server().accounts.byUuid(UserSession.getUser().uuid), "phone"));

        // log out in the settings: session and cookies go
        SystemSetupActivity s = Robolectric.buildActivity(SystemSetupActivity.class).setup().get();
        click(s, R.id.btnLogout);
        assertFalse(UserSession.isLogin());
        // Logout clears the session and the stored cookie set, and closes the settings screen.
        assertNull(SpHelper.getInstance().getValue("cookie", (Set<String>) null));
        assertTrue(s.isFinishing());

        // log in again: a wrong password is refused, the right one logs in
        LoginActivity b = open();
        type(b, R.id.etPhone, phone);
        type(b, R.id.etPwd, "secret2");
        click(b, R.id.btnSubmit);
        // A wrong password shows an error toast and leaves the screen open and the user logged
        // out.
        toast("密码错误");
        assertFalse(b.isFinishing());
        assertFalse(UserSession.isLogin());
        type(b, R.id.etPwd, "secret1");
        click(b, R.id.btnSubmit);
        TestApp.waitFor(b::isFinishing);
        assertEquals(phone, UserSession.getUser().phone);
    }

    @Test
    public void forgottenPasswordIsResetWithSmsCodeThenLogsIn() {
        JsonObject user = TestApp.server().accounts.create(newPhone(), "oldpwd1");
        String phone = field(user, "phone");
        LoginActivity a = open();
        click(a, R.id.tvForget);
        assertEquals("找回密码", title(a));
        type(a, R.id.etPhone, phone);
        type(a, R.id.etImgCode, imageCode("24"));
        click(a, R.id.tvSendCode);
        type(a, R.id.etSmsCode, smsCode(a, phone));
        type(a, R.id.etPwd, "newpwd1");
        click(a, R.id.btnSubmit);
        toast("密码已重置，请登录");
        // After the reset the screen switches back to login mode with the phone still filled in,
        // so only the new password is typed.
        assertEquals("登录", title(a));
        type(a, R.id.etPwd, "newpwd1");
        click(a, R.id.btnSubmit);
        TestApp.waitFor(a::isFinishing);
        assertEquals(field(user, "uuid"), UserSession.getUser().uuid);
    }

    @Test
    public void emptyFieldsWrongCodesAndTheResendWait() {
        LoginActivity a = open();
        click(a, R.id.btnSubmit);
        // An empty submit is stopped first on the missing phone number.
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        click(a, R.id.tvRegister);
        String phone = newPhone();
        type(a, R.id.etPhone, phone);
        click(a, R.id.tvSendCode);
        // The SMS request is refused locally while the picture code is empty.
        assertEquals("请输入图形验证码", ShadowToast.getTextOfLatestToast());
        imageCode("21");
        // imageCode fetches the current code, but a wrong four-digit one is typed on purpose.
        type(a, R.id.etImgCode, "0000");
        click(a, R.id.tvSendCode);
        toast("图形验证码错误");
        // a wrong try costs the picture code: a new one is drawn
        TestApp.waitFor(() -> TestApp.server().last.path.endsWith("img_code/21"));
        type(a, R.id.etImgCode, imageCode("21"));
        click(a, R.id.tvSendCode);
        toast("验证码已发送");
        String sms = smsCode(a, phone);
        // the 60-second wait: the button stays off, also on a screen opened again
        TextView send = (TextView) a.findViewById(R.id.tvSendCode);
        assertFalse(send.isEnabled());
        // The text may already have ticked down from 60 to 59 seconds.
        assertTrue(send.getText().toString().matches("(60|59)s"));
        LoginActivity b = open();
        click(b, R.id.tvRegister);
        assertFalse(b.findViewById(R.id.tvSendCode).isEnabled());
        // Moving the stored register-code time back 61 s takes it past the 60 s wait; switching
        // modes makes the screen read the time again and enable the button.
        SpHelper.getInstance().put(Const.CodeTime.REGISTER_CODE_TIME, System.currentTimeMillis() - 61000).commit();
        click(b, R.id.tvForget);
        click(b, R.id.tvRegister);
        assertTrue(b.findViewById(R.id.tvSendCode).isEnabled());
        // a wrong sms code does not register
        type(a, R.id.etSmsCode, sms.equals("111111") ? "222222" : "111111");
        type(a, R.id.etPwd, "secret1");
        // The SMS code typed differs from the one issued, so registration fails and the server
        // keeps no account for that phone.
        click(a, R.id.btnSubmit);
        toast("短信验证码错误");
        assertFalse(UserSession.isLogin());
        assertNull(TestApp.server().accounts.byPhone(phone));
    }
}
