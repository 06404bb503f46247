/*
 * Edits the session user's profile and writes each change that the server accepts back into
 * UserSession. Nickname, sex and birthday go up together in save; a picked gallery image is read
 * into memory, uploaded, and the user is then fetched again so the session holds the server's
 * avatar address. Changing the phone takes two sms rounds through the CodeSender inside
 * phoneLayout: first the current number is verified, which sets phoneChecked, then the new number
 * is confirmed by up_phone. showUser redraws every field from the session after each change.
 */
package com.obvizo.obvizo.activity.user;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.base.BaseTitleActivity;
import com.obvizo.obvizo.model.Const;
import com.obvizo.obvizo.model.UserInfo;
import com.obvizo.obvizo.net.HttpManage;
import com.obvizo.obvizo.net.UrlConfig;
import com.obvizo.obvizo.util.UserManager.UserSession;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * 个人资料: nickname, sex and birthday saved; the avatar picked from the gallery and uploaded; the
 * phone number changed after the current one is verified by sms. The session follows each change.
 */
public class MyDataActivity extends BaseTitleActivity {

    /**
     * Request code that links the gallery pick to onActivityResult.
     */
    static final int PICK_IMAGE = 1;

    SimpleDraweeView headView;
    EditText nicknameInput;
    RadioButton manButton;
    RadioButton womanButton;
    TextView birthdayView;
    TextView phoneView;
    View phoneLayout;
    EditText phoneInput;
    TextView phoneButton;
    CodeSender codeSender;
    //原手机号已验证
    boolean phoneChecked;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_my_data;
    }

    @Override
    protected void initView() {
        headView = findViewById(R.id.ivHead);
        nicknameInput = findViewById(R.id.etNickname);
        manButton = findViewById(R.id.rbMan);
        womanButton = findViewById(R.id.rbWoman);
        birthdayView = findViewById(R.id.tvBirthday);
        phoneView = findViewById(R.id.tvPhone);
        phoneLayout = findViewById(R.id.llPhone);
        phoneInput = findViewById(R.id.etPhone);
        phoneButton = findViewById(R.id.btnPhone);
        // Scoped to phoneLayout, so CodeSender finds etPhone and the code views inside that block.
        codeSender = new CodeSender(this, phoneLayout);
    }

    @Override
    protected void initData() {
        setTitle("个人资料");
        showUser();
    }

    void showUser() {
        // Every field is filled from the session user, so this method also serves as the refresh
        // after each saved change.
        UserInfo user = UserSession.getUser();
        headView.setImageURI(user.head_pic);
        nicknameInput.setText(user.nickname);
        // Sex "1" checks man and "2" checks woman; any other value leaves both unchecked.
        manButton.setChecked("1".equals(user.sex));
        womanButton.setChecked("2".equals(user.sex));
        birthdayView.setText(user.birthday);
        String phone = user.phone == null ? "" : user.phone;
        // An 11-character phone is masked in the middle: "13812345678" shows "138****5678". Other
        // lengths, including empty, are shown whole.
        phoneView.setText("手机号 " + (phone.length() == 11 ? phone.substring(0, 3) + "****" + phone.substring(7) : phone));
    }

    @Override
    protected void initListener() {
        headView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks any gallery that handles images to return one under PICK_IMAGE.
                startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), PICK_IMAGE);
            }
        });
        birthdayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today's date twenty years back.
                Calendar c = Calendar.getInstance();
                c.add(Calendar.YEAR, -20);
                new DatePickerDialog(MyDataActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // DatePicker months start at 0, hence month + 1: year 2000, month 4, day 3
                        // gives "2000-05-03".
                        birthdayView.setText(String.format("%d-%02d-%02d", year, month + 1, day));
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.tvChangePhone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // step 1: the current phone receives a code
                phoneChecked = false;
                phoneLayout.setVisibility(View.VISIBLE);
                phoneInput.setText(UserSession.getUser().phone);
                // Locked to the session phone, so the first code can only go to the current
                // number.
                phoneInput.setEnabled(false);
                phoneButton.setText("下一步");
                codeSender.setType(UrlConfig.IMAGE_CODE_CHECKING_PHONE_URL, UrlConfig.IMAGE_CODE_CHECKING_PHONE_TYPE, Const.CodeTime.CHANGE_PHONE_CODE_TIME);
            }
        });
        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePhone();
            }
        });
    }

    void save() {
        final String nickname = nicknameInput.getText().toString().trim();
        // When neither button is checked, the session's current sex is sent unchanged.
        final String sex = manButton.isChecked() ? "1" : womanButton.isChecked() ? "2" : UserSession.getUser().sex;
        // The birthday is sent as the displayed text, whether from the session or from the picker.
        final String birthday = birthdayView.getText().toString();
        if (nickname.isEmpty()) {
            showToast("请输入昵称");
            return;
        }
        showLoadingDialog("正在保存");
        HttpManage.request(HttpManage.createApi().saveUserInfo(UrlConfig.getBaseUrl() + UrlConfig.EDIT_USER_DATA_PATH, nickname, sex, birthday),
                this, true, new HttpManage.ResultListener<String>() {
                    @Override
                    public void success(String o) {
                        dismissLoadingDialog();
                        // The session is changed only after the server accepts, so a failed save
                        // leaves it untouched.
                        UserSession.getUser().nickname = nickname;
                        UserSession.getUser().sex = sex;
                        UserSession.getUser().birthday = birthday;
                        UserSession.save();
                        showToast("保存成功");
                    }

                    @Override
                    public void error(int code, String msg) {
                        dismissLoadingDialog();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or one with no data does nothing.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            uploadAvatar(data.getData());
        }
    }

    void uploadAvatar(Uri uri) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads the whole image into memory before uploading; any failure to open or read stops
        // the upload with a toast.
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB chunks until read returns no more bytes.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
        } catch (Exception e) {
            showToast("读取图片失败");
            return;
        }
        showLoadingDialog("正在上传");
        // The bytes are sent labelled image/png, whatever format the picked file has.
        RequestBody body = RequestBody.create(MediaType.parse("image/png"), out.toByteArray());
        HttpManage.request(HttpManage.createApi().saveUserInfo(UrlConfig.getBaseUrl() + UrlConfig.EDIT_USER_DATA_PATH, body),
                this, true, new HttpManage.ResultListener<String>() {
                    @Override
                    public void success(String o) {
                        // The loading dialog stays open here, and reloadUser closes it once the
                        // user has been fetched.
                        reloadUser("头像已更新");
                    }

                    @Override
                    public void error(int code, String msg) {
                        dismissLoadingDialog();
                    }
                });
    }

    /** Takes the user as the server now has it (the new avatar's address) into the session. */
    void reloadUser(final String message) {
        // Fetches the user by the session uuid from the base url plus GET_USERINFO_PATH.
        HttpManage.request(HttpManage.createApi().getUserInfo(UrlConfig.getBaseUrl() + UrlConfig.GET_USERINFO_PATH + UserSession.getUser().uuid),
                this, true, new HttpManage.ResultListener<UserInfo>() {
                    @Override
                    public void success(UserInfo o) {
                        dismissLoadingDialog();
                        // The whole session user is replaced by the server's copy rather than just
                        // the avatar field.
                        UserSession.userInfo = o;
                        UserSession.save();
                        showToast(message);
                        showUser();
                    }

                    @Override
                    public void error(int code, String msg) {
                        dismissLoadingDialog();
                    }
                });
    }

    /**
     * Which step runs depends on phoneChecked: false verifies the code sent to the current phone,
     * true binds the new phone.
     */
    void changePhone() {
        final String phone = phoneInput.getText().toString().trim();
        String code = codeSender.smsCode();
        // Both steps need an sms code; the phone itself is checked only by CodeSender when the
        // code is sent.
        if (code.isEmpty()) {
            showToast("请输入短信验证码");
            return;
        }
        if (!phoneChecked) {
            // sms_var checks the code against the current number; a failure leaves the screen on
            // step one.
            HttpManage.request(HttpManage.createApi().sms_var(phone, code), this, true, new HttpManage.ResultListener<String>() {
                @Override
                public void success(String o) {
                    // step 2: the new phone receives a code
                    phoneChecked = true;
                    phoneInput.setEnabled(true);
                    phoneInput.setText("");
                    phoneInput.setHint("请输入新手机号");
                    phoneButton.setText("确认更换");
                    // Switches CodeSender to the new-phone type and wait key, which clears both
                    // code inputs and draws a new picture code.
                    codeSender.setType(UrlConfig.IMAGE_CODE_CHANGE_PHONE_URL, UrlConfig.IMAGE_CODE_CHNAGE_PHONE_TYPE, Const.CodeTime.CHANGE_NEW_PHONE_CODE_TIME);
                }

                @Override
                public void error(int code, String msg) {
                }
            });
        } else {
            HttpManage.request(HttpManage.createApi().up_phone(phone, code, UserSession.getUser().uuid), this, true, new HttpManage.ResultListener<String>() {
                @Override
                public void success(String o) {
                    // The session takes the new number only after up_phone succeeds.
                    UserSession.getUser().phone = phone;
                    UserSession.save();
                    showToast("手机号已更换");
                    // phoneChecked stays true after hiding, and the next tap on tvChangePhone
                    // resets it to false.
                    phoneLayout.setVisibility(View.GONE);
                    showUser();
                }

                @Override
                public void error(int code, String msg) {
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the countdown tick before the activity goes away.
        codeSender.stop();
        super.onDestroy();
    }
}
