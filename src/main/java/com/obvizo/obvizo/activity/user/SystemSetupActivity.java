/*
 * Handles the settings screen: a switch stored in preferences, feedback sent with an optional
 * contact, a password change for the session user, and logout. The switch's value is read in
 * initData and written on every toggle; the logout button's visibility is refreshed in onResume
 * from UserSession.isLogin. Each request clears its inputs only on success, and logout clears the
 * session and closes the screen.
 */
package com.obvizo.obvizo.activity.user;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;

import com.obvizo.obvizo.R;
import com.obvizo.obvizo.base.BaseTitleActivity;
import com.obvizo.obvizo.model.Const;
import com.obvizo.obvizo.net.HttpManage;
import com.obvizo.obvizo.net.UrlConfig;
import com.obvizo.obvizo.util.UserManager.SpHelper;
import com.obvizo.obvizo.util.UserManager.UserSession;

/**
 * 设置: play on mobile data (Const.SP_IS_NON_WIFI_PLAY), feedback, change password, log out.
 */
public class SystemSetupActivity extends BaseTitleActivity {

    Switch nonWifiSwitch;
    EditText feedbackInput;
    EditText contactInput;
    EditText oldPwdInput;
    EditText newPwdInput;
    View logoutButton;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_system_setup;
    }

    @Override
    protected void initView() {
        nonWifiSwitch = findViewById(R.id.switchNonWifi);
        feedbackInput = findViewById(R.id.etFeedback);
        contactInput = findViewById(R.id.etContact);
        oldPwdInput = findViewById(R.id.etOldPwd);
        newPwdInput = findViewById(R.id.etNewPwd);
        logoutButton = findViewById(R.id.btnLogout);
    }

    @Override
    protected void initData() {
        setTitle("设置");
        // A missing preference reads as false, so mobile-data play is off until it is switched on.
        nonWifiSwitch.setChecked(SpHelper.getInstance().getBoolean(Const.SP_IS_NON_WIFI_PLAY, false));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so the button follows a login or logout made on another screen.
        logoutButton.setVisibility(UserSession.isLogin() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void initListener() {
        nonWifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is written at once with apply, so no save button is needed.
                SpHelper.getInstance().putBoolean(Const.SP_IS_NON_WIFI_PLAY, isChecked).apply();
            }
        });
        findViewById(R.id.btnFeedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFeedback();
            }
        });
        findViewById(R.id.btnPwd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePassword();
            }
        });
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the session, then closes the screen.
                UserSession.logout();
                showToast("已退出登录");
                finish();
            }
        });
    }

    void sendFeedback() {
        String content = feedbackInput.getText().toString().trim();
        if (content.isEmpty()) {
            showToast("请输入反馈内容");
            return;
        }
        HttpManage.request(HttpManage.createApi().feedback(UrlConfig.getBaseUrl() + UrlConfig.FEEDBACK_PATH, content,
                contactInput.getText().toString().trim()), this, true, new HttpManage.ResultListener<String>() {
            @Override
            public void success(String o) {
                showToast("感谢您的反馈");
                feedbackInput.setText("");
                contactInput.setText("");
            }

            @Override
            public void error(int code, String msg) {
            }
        });
    }

    void changePassword() {
        // Returns without doing anything when needLogin() reports true.
        if (needLogin()) {
            return;
        }
        String old = oldPwdInput.getText().toString().trim();
        String pwd = newPwdInput.getText().toString().trim();
        // Only the new password's length is checked: "12345" is rejected, while any non-empty old
        // password is passed on for the server to verify.
        if (old.isEmpty()) {
            showToast("请输入原密码");
        } else if (pwd.length() < 6) {
            showToast("新密码至少6位");
        } else {
            // Sends the session uuid, the old password and the new one, and clears both fields
            // only on success.
            HttpManage.request(HttpManage.createApi().up_pwd(UserSession.getUser().uuid, old, pwd), this, true, new HttpManage.ResultListener<String>() {
                @Override
                public void success(String o) {
                    showToast("密码修改成功");
                    oldPwdInput.setText("");
                    newPwdInput.setText("");
                }

                @Override
                public void error(int code, String msg) {
                }
            });
        }
    }
}
