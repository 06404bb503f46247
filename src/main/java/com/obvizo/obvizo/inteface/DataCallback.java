/*
 * Generic callback for an asynchronous data request, with hooks for start, success with a typed
 * result, failure, a plain message, and finish.
 */
package com.obvizo.obvizo.inteface;

/**
 * 描述: 数据回调.
 */
public interface DataCallback<T> {

    void onStart();

    void onFinish();

    void onSuccess(T t);

    void onFailure(String msg);

    void onMessage(String msg);

}
