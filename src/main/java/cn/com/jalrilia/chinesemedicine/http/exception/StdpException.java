/*
 * Exception pairing a message with the numeric code read from a response.
 */
package cn.com.jalrilia.chinesemedicine.http.exception;

public class StdpException extends Exception {
    public int code;

    public StdpException(String detailMessage, int code) {
        super(detailMessage);
        this.code = code;
    }
}
