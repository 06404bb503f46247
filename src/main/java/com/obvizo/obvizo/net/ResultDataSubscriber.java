/*
 * Observer that unwraps server responses. A body whose code equals its success code passes its
 * data to onSuccess, and every other outcome is turned into a code and message for onError(int,
 * String). Network and parse failures get negative codes, while server errors keep the server's
 * own code and message.
 */
package com.obvizo.obvizo.net;

import android.util.Log;

import com.google.gson.JsonSyntaxException;
import com.obvizo.obvizo.net.model.IResultData;
import com.obvizo.obvizo.net.model.ResultException;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import retrofit2.HttpException;

public abstract class ResultDataSubscriber<T> extends ResultSubscriber<IResultData<T>> {

    public static final int NET_ERROR_DEFAULT_CODE = -1;         //网络错误默认码
    public static final int NET_ERROR_TIME_OUT_CODE = -2;        //网络超时
    boolean isShowToast = true;
    boolean isShowOutLogin = false;

    public ResultDataSubscriber(NetDisposableInterface disposableInterface, boolean isToast) {
        super(disposableInterface);
        this.isShowToast = isToast;
    }

    @Override
    public void onNext(IResultData<T> o) {
        if (o.getSuccessCode() == o.getCode()) {
            // Exceptions thrown by onSuccess, including those from a listener, are caught and only
            // logged, so they never reach onError.
            try {
                onSuccess(o.getCode(), o.getData());
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    Log.e("Exception", e.getMessage());
                }
            }
        } else {
            // Wrapping the failure in ResultException routes it through the same mapping as
            // transport errors. Code 5 with message "x" ends as onError(5, "x").
            onError(new ResultException(o.getCode(), o.getMessage()));
        }
    }

    @Override
    public void onError(Throwable e) {
        String msg = "网络异常，请检查您的网络状态！";
        int errorCode = NET_ERROR_DEFAULT_CODE;
        if (e instanceof JsonSyntaxException) {
            msg = "数据解析出错！";
        } else if (e instanceof ConnectException) {
            msg = "网络异常，请检查您的网络状态！";
        } else if (e instanceof SocketTimeoutException) {
            msg = "网络异常，请检查您的网络状态！";
            // Only timeouts get a distinct code (-2). Connection, HTTP and unknown errors all keep
            // -1 and the generic network message.
            errorCode = NET_ERROR_TIME_OUT_CODE;
        } else if (e instanceof HttpException) {
            msg = "网络异常，请检查您的网络状态！";
        } else if (e instanceof ResultException) {
            ResultException resultException = (ResultException) e;
            errorCode = resultException.getCode();
            msg = resultException.getMessage();
        }

        if (e != null && e.getMessage() != null) {
            Log.e(msg, e.getMessage());
        }

        onError(errorCode, msg);
    }

    public abstract void onSuccess(int code, T t);

    public void onError(int code, String msg) {

        if (isShowToast && isShowOutLogin == false) {
            host.get().showToast(msg);
        }
    }
}
