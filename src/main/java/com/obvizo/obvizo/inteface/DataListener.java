/*
 * Listener for asynchronous loading of typed data, with hooks for loading start, delivered data,
 * failure, and load end.
 */
package com.obvizo.obvizo.inteface;

/**
 * 描述: 数据回调.
 */
public interface DataListener<T> {

    void onLoading();

    void onData(T data);

    void onFail(String msg);

    void onLoaded();

}
