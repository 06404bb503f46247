/*
 * Runs login, registration and password reset on one screen, with the mode held in mode. setMode
 * relabels the title, button and links, shows the code inputs only outside login, and points
 * CodeSender at the picture code, sms type and wait key of that mode. submit checks the inputs in
 * a fixed order and then calls the matching request. Login and registration share LoggedIn, which
 * stores the returned user in UserSession and closes the screen, while a reset returns the screen
 * to login mode.
 */
package com.obvizo.obvizo.activity.user;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.base.BaseTitleActivity;
import com.obvizo.obvizo.model.Const;
import com.obvizo.obvizo.model.UserInfo;
import com.obvizo.obvizo.net.HttpManage;
import com.obvizo.obvizo.net.UrlConfig;
import com.obvizo.obvizo.util.UserManager.UserSession;

/**
 * 登录 / 注册 / 找回密码: one screen in three modes. Log in with phone and password; register and reset
 * a password with the sms code sent after the picture code of that mode. A login or registration
 * fills the session and closes the screen.
 */
public class LoginActivity extends BaseTitleActivity {

    /**
     * The three values of mode; setMode and submit branch on them.
     */
    static final int LOGIN = 0, REGISTER = 1, FORGET = 2;

    EditText phoneInput;
    EditText pwdInput;
    View codeLayout;
    TextView submitButton;
    TextView registerView;
    TextView forgetView;
    CodeSender codeSender;
    int mode;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_login;
    }

    @Override
    protected void initView() {
        phoneInput = findViewById(R.id.etPhone);
        pwdInput = findViewById(R.id.etPwd);
        codeLayout = findViewById(R.id.llCode);
        submitButton = findViewById(R.id.btnSubmit);
        registerView = findViewById(R.id.tvRegister);
        forgetView = findViewById(R.id.tvForget);
        // CodeSender searches the whole content view for etPhone and the code views, so it shares
        // the phone field with phoneInput.
        codeSender = new CodeSender(this, findViewById(android.R.id.content));
    }

    @Override
    protected void initData() {
        // The screen always opens in login mode.
        setMode(LOGIN);
    }

    @Override
    protected void initListener() {
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
        registerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches between login and registration; from reset mode it goes back to login,
                // because mode is not LOGIN there.
                setMode(mode == LOGIN ? REGISTER : LOGIN);
            }
        });
        forgetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMode(FORGET);
            }
        });
    }

    void setMode(int mode) {
        this.mode = mode;
        setTitle(mode == LOGIN ? "登录" : mode == REGISTER ? "注册" : "找回密码");
        submitButton.setText(mode == LOGIN ? "登录" : mode == REGISTER ? "注册" : "重置密码");
        pwdInput.setHint(mode == FORGET ? "请输入新密码（至少6位）" : "请输入密码");
        registerView.setText(mode == LOGIN ? "注册账号" : "已有账号，去登录");
        forgetView.setVisibility(mode == LOGIN ? View.VISIBLE : View.GONE);
        // The code inputs are hidden in login mode, and submit skips the code and length checks
        // there.
        codeLayout.setVisibility(mode == LOGIN ? View.GONE : View.VISIBLE);
        // Login mode leaves CodeSender on whatever type it had, because the code views are hidden
        // anyway.
        if (mode == REGISTER) {
            codeSender.setType(UrlConfig.IMAGE_CODE_REGISTER_URL, UrlConfig.IMAGE_CODE_REGISTER_TYPE, Const.CodeTime.REGISTER_CODE_TIME);
        } else if (mode == FORGET) {
            codeSender.setType(UrlConfig.IMAGE_CODE_FORGET_PWD_URL, UrlConfig.IMAGE_CODE_FORGET_PWD_TYPE, Const.CodeTime.FORGET_PWD_CODE_TIME);
        }
    }

    void submit() {
        String phone = phoneInput.getText().toString().trim();
        String pwd = pwdInput.getText().toString().trim();
        String code = codeSender.smsCode();
        // Only the first failed check shows a toast: in register mode, a 5-character password with
        // a code entered gets "密码至少6位", while in login mode any non-empty password is sent.
        if (phone.isEmpty()) {
            showToast("请输入手机号");
        } else if (pwd.isEmpty()) {
            showToast(mode == FORGET ? "请输入新密码" : "请输入密码");
        } else if (mode != LOGIN && code.isEmpty()) {
            showToast("请输入短信验证码");
        } else if (mode != LOGIN && pwd.length() < 6) {
            showToast("密码至少6位");
        } else if (mode == LOGIN) {
            showLoadingDialog("正在登录");
            // Login sends an empty string as the last argument.
            HttpManage.request(HttpManage.createApi().user_login(UrlConfig.getBaseUrl() + UrlConfig.USER_LOGIN_PATH, phone, pwd, ""),
                    this, true, new LoggedIn("登录成功"));
        } else if (mode == REGISTER) {
            showLoadingDialog("正在注册");
            // Register and forget_pwd take no address argument, unlike user_login.
            HttpManage.request(HttpManage.createApi().user_register(phone, pwd, code), this, true, new LoggedIn("注册成功"));
        } else {
            showLoadingDialog("正在请求");
            HttpManage.request(HttpManage.createApi().forget_pwd(phone, code, pwd), this, true, new HttpManage.ResultListener<String>() {
                @Override
                public void success(String o) {
                    dismissLoadingDialog();
                    showToast("密码已重置，请登录");
                    // After a reset the screen returns to login with the password cleared and the
                    // phone kept, ready to log in with the new password.
                    setMode(LOGIN);
                    pwdInput.setText("");
                }

                @Override
                public void error(int code, String msg) {
                    dismissLoadingDialog();
                }
            });
        }
    }

    /** The reply of login and register: the user, who becomes the session's. */
    class LoggedIn implements HttpManage.ResultListener<JsonObject> {
        /**
         * Toast text shown after the user has been saved.
         */
        final String message;

        LoggedIn(String message) {
            this.message = message;
        }

        @Override
        public void success(JsonObject o) {
            dismissLoadingDialog();
            // Gson turns the reply object into a UserInfo, which replaces the session user and is
            // saved before the screen closes.
            UserSession.userInfo = new Gson().fromJson(o, UserInfo.class);
            UserSession.save();
            showToast(message);
            finish();
        }

        @Override
        public void error(int code, String msg) {
            // On failure only the dialog closes, and the user can try again.
            dismissLoadingDialog();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the countdown tick before the activity goes away.
        codeSender.stop();
        super.onDestroy();
    }
}
