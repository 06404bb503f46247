/*
 * Same shape as ResultData, but the code sits in the err field, so getCode returns err and success
 * means err is 0.
 */
package com.obvizo.obvizo.net.model;

/**
 * Reply of the score feed: {"err":0,"msg":"...","data":...}.
 */
public class ResultDataERRZero<T> implements IResultData<T> {

    public int err;
    public String msg;
    public T data;

    @Override
    public int getSuccessCode() {
        return 0;
    }

    @Override
    public int getCode() {
        return err;
    }

    @Override
    public T getData() {
        return data;
    }

    @Override
    public String getMessage() {
        return msg;
    }
}
