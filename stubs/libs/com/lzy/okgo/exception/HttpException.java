// Stand-in for OkGo 3.0.x: a 404 or 5xx reply, which is not handed to the converter.
package com.lzy.okgo.exception;

public class HttpException extends RuntimeException {

    private final int code;

    public HttpException(int code) {
        super("network error! http response code is 404 or 5xx! code " + code);
        this.code = code;
    }

    public int code() {
        return code;
    }
}
