package com.sq.base.host;

/**
 * R的host类.
 */
public final class R {
    public static final class layout {
        public static final int sysq_host_user_protocol = com.sq.plugin_host.R.layout.sysq_host_user_protocol;
    }

    public static final class id {
        public static final int webView = com.sq.plugin_host.R.id.webView;
        public static final int web_tool_bar = com.sq.plugin_host.R.id.web_tool_bar;
    }
}
