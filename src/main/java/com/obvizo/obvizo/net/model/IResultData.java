/*
 * Common view of reply wrappers whose success codes differ, so that a caller can compare getCode()
 * with getSuccessCode().
 */
package com.obvizo.obvizo.net.model;

/**
 * A server reply: its code, the code that means success, its message and its data.
 */
public interface IResultData<T> {
    int getSuccessCode();

    int getCode();

    T getData();

    String getMessage();
}
