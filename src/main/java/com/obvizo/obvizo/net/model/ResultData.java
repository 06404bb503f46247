/*
 * Reply wrapper filled from the JSON fields code, msg and data. Success is code 200, and a
 * subclass such as ResultDataZero changes only getSuccessCode.
 */
package com.obvizo.obvizo.net.model;

/**
 * The app server's reply: {"code":200,"msg":"...","data":...}.
 */
public class ResultData<T> implements IResultData<T> {

    public static final int SUCCESS_CODE = 200;

    public int code;
    public String msg;
    public T data;

    @Override
    public int getSuccessCode() {
        return SUCCESS_CODE;
    }

    @Override
    public int getCode() {
        return code;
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
