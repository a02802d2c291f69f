// Stand-in for OkGo 3.0.x: the HTTP methods; hasBody tells whether params go in a body.
package com.lzy.okgo.model;

public enum HttpMethod {
    GET(false), POST(true), PUT(true), DELETE(true), HEAD(false), PATCH(true), OPTIONS(true), TRACE(false);

    private final boolean hasBody;

    HttpMethod(boolean hasBody) {
        this.hasBody = hasBody;
    }

    public boolean hasBody() {
        return hasBody;
    }
}
