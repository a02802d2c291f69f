// Stand-in for OkGo 3.0.x: a PATCH request.
package com.lzy.okgo.request;

import com.lzy.okgo.model.HttpMethod;
import com.lzy.okgo.request.base.Request;

public class PatchRequest<T> extends Request<T, PatchRequest<T>> {

    public PatchRequest(String url) {
        super(url, HttpMethod.PATCH);
    }
}
