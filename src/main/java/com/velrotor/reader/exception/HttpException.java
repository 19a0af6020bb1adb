/*
 * Checked IOException that carries an HTTP status code, so it passes through I/O error handling
 * and the code is kept.
 */
package com.velrotor.reader.exception;

import java.io.IOException;

/**
 * An HTTP answer outside 2xx, with its status code.
 */
public class HttpException extends IOException {

    private final int mCode;

    public HttpException(int code, String message) {
        super(message);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
