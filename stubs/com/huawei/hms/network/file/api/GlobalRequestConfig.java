// Replacement for the download kit's class of the same name (the kit is not served here).
package com.huawei.hms.network.file.api;

import java.util.ArrayList;
import java.util.List;

public class GlobalRequestConfig {
    final int threadPoolSize;
    // Kept as given; the replacement downloads over plain HTTP.
    final List<String> quicHints;

    GlobalRequestConfig(Builder builder) {
        this.threadPoolSize = builder.threadPoolSize;
        this.quicHints = builder.quicHints;
    }

    public int getThreadPoolSize() {
        return threadPoolSize;
    }

    public static class Builder {
        private int threadPoolSize = 1;
        private List<String> quicHints = new ArrayList<>();

        public Builder threadPoolSize(int size) {
            this.threadPoolSize = size;
            return this;
        }

        public Builder quicHints(List<String> hints) {
            this.quicHints = hints;
            return this;
        }

        public GlobalRequestConfig build() {
            return new GlobalRequestConfig(this);
        }
    }
}
