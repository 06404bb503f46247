/*
 * Keeps ResultData's fields and getters; only the success code becomes 0.
 */
package com.obvizo.obvizo.net.model;

/**
 * Reply of the other hosts (the chat server): {"code":0,"msg":"...","data":...}.
 */
public class ResultDataZero<T> extends ResultData<T> {

    @Override
    public int getSuccessCode() {
        return 0;
    }
}
