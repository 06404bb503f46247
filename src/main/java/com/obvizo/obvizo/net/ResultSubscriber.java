/*
 * Base observer that holds its host only weakly. Its constructor adds it to the host's
 * CompositeDisposable, so clearing that container disposes the pending request.
 */
package com.obvizo.obvizo.net;

import io.reactivex.observers.DisposableObserver;

import java.lang.ref.WeakReference;

public abstract class ResultSubscriber<T> extends DisposableObserver<T> {

    protected WeakReference<NetDisposableInterface> host;

    public ResultSubscriber(NetDisposableInterface netDisposableInterface) {
        host = new WeakReference<NetDisposableInterface>(netDisposableInterface);
        netDisposableInterface.getCompositeDisposable().add(this);
    }

}
