// Replacement for the download kit's class of the same name (the kit is not served here).
package com.huawei.hms.network.file.download.api;

import com.huawei.hms.network.file.api.RequestConfig;

public class GetRequest {
    private final String url;
    final String filePath;
    final RequestConfig config;
    private final int speedLimit;
    long id;

    GetRequest(Builder builder) {
        this.url = builder.url;
        this.filePath = builder.filePath;
        this.config = builder.config;
        this.speedLimit = builder.speedLimit;
        this.id = builder.id;
    }

    public String getUrl() {
        return url;
    }

    public long getId() {
        return id;
    }

    /** Bytes per second; 0 and 0x40000000 mean no limit. */
    public int getSpeedLimit() {
        return speedLimit;
    }

    /** A builder holding this request's values, id included. */
    public Builder newBuilder() {
        Builder builder = new Builder().url(url).filePath(filePath).config(config).speedLimit(speedLimit);
        builder.id = id;
        return builder;
    }

    public static class Builder {
        private String url;
        private String filePath;
        private RequestConfig config = new RequestConfig.Builder().build();
        private int speedLimit;
        private long id;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder filePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public Builder config(RequestConfig config) {
            this.config = config;
            return this;
        }

        public Builder speedLimit(int speedLimit) {
            this.speedLimit = speedLimit;
            return this;
        }

        public GetRequest build() {
            return new GetRequest(this);
        }
    }
}
