/*
 * Base for fragments. It inflates the layout, runs the setup hooks and acts as the
 * NetDisposableInterface host with its own CompositeDisposable, which is disposed in onDestroy.
 * Unlike BaseActivity it has no loading dialog or share. Login checks and expiry go through the
 * hosting activity.
 */
package com.obvizo.obvizo.base;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.obvizo.obvizo.application.MainApplication;
import com.obvizo.obvizo.net.NetDisposableInterface;
import com.obvizo.obvizo.util.UserManager.UserSession;

import io.reactivex.disposables.CompositeDisposable;

/**
 * Base of the tab and page fragments. onCreateView inflates getLayoutId() and runs the hooks in
 * order: initView, initData, setupViews, initListener.
 */
public abstract class BaseFragmnet extends Fragment implements NetDisposableInterface {

    public MainApplication activityStack;
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getActivity() is set here, since a fragment creates its view only while attached.
        activityStack = (MainApplication) getActivity().getApplication();
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(getLayoutId(), container, false);
        initView(view);
        initData();
        setupViews(view);
        initListener();
        return view;
    }

    public abstract int getLayoutId();

    public void initView(View view) {
    }

    public void initData() {
    }

    public void setupViews(View view) {
    }

    public void initListener() {
    }

    /** Called when the user asks to load again after an error. */
    public void onRetry() {
    }

    /** True for a guest, and then the login screen opens. */
    public boolean needLogin() {
        return UserSession.needLogin(getActivity());
    }

    @Override
    public void showToast(String msg) {
        // A toast needs a context, so a message that arrives after the fragment is detached is
        // dropped.
        if (getActivity() != null) Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public CompositeDisposable getCompositeDisposable() {
        return compositeDisposable;
    }

    @Override
    public void showLoginExpires() {
        // Logs out first, so needLogin then sees a guest and opens the login screen.
        UserSession.logout();
        showToast("登录已过期，请重新登录");
        needLogin();
    }

    @Override
    public void onDestroy() {
        // Tied to onDestroy rather than onDestroyView, so it stays open while only the view is
        // torn down and rebuilt. Once disposed, a CompositeDisposable also disposes anything added
        // to it later.
        compositeDisposable.dispose();
        super.onDestroy();
    }
}
