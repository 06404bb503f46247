/*
 * Host contract for network calls: supplies their CompositeDisposable and shows toasts and
 * login-expiry prompts.
 */
package com.obvizo.obvizo.net;

import io.reactivex.disposables.CompositeDisposable;

public interface NetDisposableInterface {
    CompositeDisposable getCompositeDisposable();
    void showToast(String msg);
    void showLoginExpires();         //请求数据未登陆
}
