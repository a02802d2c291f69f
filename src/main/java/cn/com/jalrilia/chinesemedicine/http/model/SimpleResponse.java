/*
 * Envelope without data, read for StdpResponse<Void>; toLzyResponse copies only code and message
 * into a fresh StdpResponse so callers get the usual type.
 */
package cn.com.jalrilia.chinesemedicine.http.model;

import java.io.Serializable;

/**
 * 没有data数据的情况,对应数据的 json:
 * {
 * "code": 0,
 * "message": "ok"
 * }
 */
public class SimpleResponse implements Serializable {
    public int code;
    public String message;

    public StdpResponse toLzyResponse() {
        StdpResponse lzyResponse = new StdpResponse<>();
        lzyResponse.code = code;
        lzyResponse.message = message;
        return lzyResponse;
    }
}
