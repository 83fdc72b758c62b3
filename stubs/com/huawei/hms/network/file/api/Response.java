// Replacement for the download kit's class of the same name (the kit is not served here).
package com.huawei.hms.network.file.api;

public class Response<R, T, C> {
    private final R request;

    public Response(R request) {
        this.request = request;
    }

    public R getRequest() {
        return request;
    }
}
