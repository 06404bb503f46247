/*
 * Unchecked, so it can leave methods that declare no exceptions; it carries the reply's code
 * alongside its message.
 */
package com.obvizo.obvizo.net.model;

/**
 * A reply whose code is not its success code.
 */
public class ResultException extends RuntimeException {

    private final int code;

    public ResultException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
