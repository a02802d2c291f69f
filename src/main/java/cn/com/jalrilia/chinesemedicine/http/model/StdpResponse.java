/*
 * JSON envelope whose code JsonConvert compares with Api.OK when parsing it generically.
 */
package cn.com.jalrilia.chinesemedicine.http.model;

public class StdpResponse<T> {

    public int code;            //服务端返回的状态码
    public String message;        //服务端返回的消息
    public Meta meta;
    public T data;              //服务端返回的具体数据
}
