// Stand-in for OkGo 3.0.x: turns a request into what Request.adapt returns.
package com.lzy.okgo.adapter;

import com.lzy.okgo.request.base.Request;

public interface CallAdapter<T, R> {

    R adapt(Request<T, ?> request);
}
