/*
 * Single-method callback that receives a result of type T.
 */
package cn.com.jalrilia.chinesemedicine.listener;

public interface DataCallBack<T> {

    void success(T data);
}
