// Stand-in for OkGo 3.0.x: turns the OkHttp response into the body type.
package com.lzy.okgo.convert;

public interface Converter<T> {

    T convertResponse(okhttp3.Response response) throws Throwable;
}
