/*
 * Base of every screen. It registers the screen in the application's activity list, runs a fixed
 * sequence of empty hooks from onCreate, and tears down in onDestroy. It serves as the
 * NetDisposableInterface host for HttpManage requests and holds one CompositeDisposable, which is
 * disposed with the screen. It also provides a reusable loading dialog, toasts, text sharing and
 * login-expiry handling. After a share, onShared reports it to the server and on success calls
 * markShareDone, which subclasses override.
 */
package com.obvizo.obvizo.base;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obvizo.obvizo.R;
import com.obvizo.obvizo.application.MainApplication;
import com.obvizo.obvizo.net.HttpManage;
import com.obvizo.obvizo.net.NetDisposableInterface;
import com.obvizo.obvizo.net.UrlConfig;
import com.obvizo.obvizo.util.AppManager;
import com.obvizo.obvizo.util.UserManager.UserSession;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Base of every screen. onCreate runs the whole template, so subclasses can use their views right
 * after super.onCreate.
 */
public abstract class BaseActivity extends FragmentActivity implements NetDisposableInterface {

    /**
     * The application object. This activity is added to its list in onCreate and removed in
     * onDestroy.
     */
    public MainApplication activityStack;
    public AppManager appManager = AppManager.getInstance();
    private CompositeDisposable compositeDisposable = new CompositeDisposable();
    private Dialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityStack = (MainApplication) getApplication();
        activityStack.addActivity(this);
        // The intent is read before the layout and views, so every later hook can use what
        // readIntent stores.
        readIntent(getIntent());
        // Must come before initView, because views can only be found once a layout is set.
        initContentView();
        initView();
        initFragments();
        initLabels();
        initViewConfig();
        initData();
        initListener();
        initPlayerLayout();
        setupList();
        initContent();
        // Last in the template, so any request started here finds views, data and list already
        // prepared.
        onLoad();
    }

    protected abstract int getLayoutId();

    /** BaseTitleActivity sets its own frame first and then calls this, so the layout is set only once. */
    protected void initContentView() {
        // android.R.id.content starts empty. If a frame is already there, calling setContentView
        // would replace it, so the call is skipped.
        if (((ViewGroup) findViewById(android.R.id.content)).getChildCount() == 0) setContentView(getLayoutId());
    }

    protected void readIntent(Intent intent) {
    }

    protected void initView() {
    }

    protected void initFragments() {
    }

    protected void initLabels() {
    }

    protected void initViewConfig() {
    }

    protected void initData() {
    }

    protected void initListener() {
    }

    protected void initPlayerLayout() {
    }

    public void setupList() {
    }

    protected void initContent() {
    }

    protected void onLoad() {
    }

    protected void stopOnPause() {
    }

    public void adjustLayout() {
    }

    /** Shares the app's name and its address as text. */
    public void share() {
        shareUrl(getString(R.string.app_name) + " " + UrlConfig.getBaseIP());
    }

    public void shareUrl(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // startActivity does not wait for the user, so onShared runs as soon as the chooser opens,
        // whether or not a share is completed.
        startActivity(Intent.createChooser(intent, "分享到"));
        onShared();
    }

    /** Reports the share for the daily share task, then marks it done. Guests report nothing. */
    public void onShared() {
        if (!UserSession.isLogin()) return;
        String url = UrlConfig.getBaseUrl() + UrlConfig.TASK_SHARE + UserSession.getUser().uuid;
        HttpManage.request(HttpManage.createApi().taskShare(url), this, false, new HttpManage.ResultListener<String>() {
            @Override
            public void success(String s) {
                markShareDone();
            }

            @Override
            public void error(int code, String msg) {
            }
        });
    }

    /**
     * Empty by default; override it to react once the server has accepted the share report.
     */
    public void markShareDone() {
    }

    /** True for a guest, and then the login screen opens. */
    public boolean needLogin() {
        return UserSession.needLogin(this);
    }

    @Override
    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showLoadingDialog(String msg) {
        // The dialog is built once and reused; later calls only change its text. It cannot be
        // cancelled by the user, so only dismissLoadingDialog closes it.
        if (loadingDialog == null) {
            loadingDialog = new Dialog(this, R.style.Dialog);
            loadingDialog.setContentView(R.layout.dialog_loading);
            loadingDialog.setCancelable(false);
        }
        ((TextView) loadingDialog.findViewById(R.id.tvLoadingText)).setText(msg);
        // Not shown once the activity is finishing, when its window is going away.
        if (!isFinishing()) loadingDialog.show();
    }

    public void dismissLoadingDialog() {
        // Does nothing when no dialog was made or it is already hidden.
        if (loadingDialog != null && loadingDialog.isShowing()) loadingDialog.dismiss();
    }

    @Override
    public CompositeDisposable getCompositeDisposable() {
        return compositeDisposable;
    }

    @Override
    public void showLoginExpires() {
        // The session is cleared first, so needLogin below sees a guest and opens the login
        // screen.
        UserSession.logout();
        showToast("登录已过期，请重新登录");
        needLogin();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopOnPause();
    }

    @Override
    protected void onDestroy() {
        // Cleanup runs before super.onDestroy. The dialog is closed so its window does not outlive
        // the activity, and disposing the composite stops the subscriptions it holds from reaching
        // this screen.
        dismissLoadingDialog();
        compositeDisposable.dispose();
        activityStack.removeActivity(this);
        super.onDestroy();
    }
}
