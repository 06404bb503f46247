package com.obvizo.obvizo.net;

import io.reactivex.f.a_2;

import java.lang.ref.WeakReference;

public abstract class ResultSubscriber<T> extends a_2<T> {

    protected WeakReference<NetDisposableInterface> disposable;

    /**
     * Holds the host weakly. It must be non-null, because its disposables are read here.
     */
    public ResultSubscriber(NetDisposableInterface netDisposableInterface) {
        disposable = new WeakReference<NetDisposableInterface>(netDisposableInterface);
        netDisposableInterface.getCompositeDisposable().a(this);
    }

}
