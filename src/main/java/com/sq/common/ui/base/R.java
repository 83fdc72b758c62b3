package com.sq.common.ui.base;

public final class R {
    public static final class style {
        public static final int FullScreenDialogStyle = com.sq.plugin_host.R.style.FullScreenDialogStyle;
        public static final int authsdk_activity_dialog = com.sq.plugin_host.R.style.authsdk_activity_dialog;
        public static final int authsdk_app_theme = com.sq.plugin_host.R.style.authsdk_app_theme;
        public static final int authsdk_dialog = com.sq.plugin_host.R.style.authsdk_dialog;
        public static final int authsdk_loading_dialog = com.sq.plugin_host.R.style.authsdk_loading_dialog;
        public static final int protocol_activity_dialog = com.sq.plugin_host.R.style.protocol_activity_dialog;

    }

    public static final class string {
        public static final int authsdk_app_name = com.sq.plugin_host.R.string.authsdk_app_name;
        public static final int net_error_tips = com.sq.plugin_host.R.string.net_error_tips;
        public static final int net_error_title = com.sq.plugin_host.R.string.net_error_title;
        public static final int sysq_doubt_37guide_content = com.sq.plugin_host.R.string.sysq_doubt_37guide_content;
        public static final int sysq_doubt_37guide_copy_content = com.sq.plugin_host.R.string.sysq_doubt_37guide_copy_content;
        public static final int sysq_doubt_guide_content = com.sq.plugin_host.R.string.sysq_doubt_guide_content;
        public static final int sysq_doubt_guide_copy_content = com.sq.plugin_host.R.string.sysq_doubt_guide_copy_content;
        public static final int sysq_switch_msg = com.sq.plugin_host.R.string.sysq_switch_msg;
    }

    public static final class layout {
        public static final int authsdk_dialog_layout = com.sq.plugin_host.R.layout.authsdk_dialog_layout;
        public static final int authsdk_loading_dialog_layout = com.sq.plugin_host.R.layout.authsdk_loading_dialog_layout;
        public static final int sy37_base_web_dialog = com.sq.plugin_host.R.layout.sy37_base_web_dialog;
        public static final int sy37_base_web_normal_dialog = com.sq.plugin_host.R.layout.sy37_base_web_normal_dialog;
        public static final int sy37_net_error_view_port = com.sq.plugin_host.R.layout.sy37_net_error_view_port;
        public static final int sy37_s_toast_layout = com.sq.plugin_host.R.layout.sy37_s_toast_layout;
        public static final int sy37_web_tool_bar = com.sq.plugin_host.R.layout.sy37_web_tool_bar;
        public static final int sysq_account_login_dialog_attach = com.sq.plugin_host.R.layout.sysq_account_login_dialog_attach;
        public static final int sysq_custom_port_dialog_action_bar = com.sq.plugin_host.R.layout.sysq_custom_port_dialog_action_bar;
        public static final int sysq_doubt_guide_dialog = com.sq.plugin_host.R.layout.sysq_doubt_guide_dialog;
        public static final int widget_pns_action_bar = com.sq.plugin_host.R.layout.widget_pns_action_bar;
        public static final int widget_pns_optional_viewgroup = com.sq.plugin_host.R.layout.widget_pns_optional_viewgroup;
        public static final int widget_pns_protocol = com.sq.plugin_host.R.layout.widget_pns_protocol;
    }

    public static final class id {
        public static final int authsdk_back_btn = com.sq.plugin_host.R.id.authsdk_back_btn;
        public static final int authsdk_checkbox_view = com.sq.plugin_host.R.id.authsdk_checkbox_view;
        public static final int authsdk_iv_loading = com.sq.plugin_host.R.id.authsdk_iv_loading;
        public static final int authsdk_login_view = com.sq.plugin_host.R.id.authsdk_login_view;
        public static final int authsdk_logorl_view = com.sq.plugin_host.R.id.authsdk_logorl_view;
        public static final int authsdk_nologobg_view = com.sq.plugin_host.R.id.authsdk_nologobg_view;
        public static final int authsdk_number_view = com.sq.plugin_host.R.id.authsdk_number_view;
        public static final int authsdk_progressBar = com.sq.plugin_host.R.id.authsdk_progressBar;
        public static final int authsdk_protocol_view = com.sq.plugin_host.R.id.authsdk_protocol_view;
        public static final int authsdk_switch_view = com.sq.plugin_host.R.id.authsdk_switch_view;
        public static final int authsdk_title_rl = com.sq.plugin_host.R.id.authsdk_title_rl;
        public static final int authsdk_title_tv = com.sq.plugin_host.R.id.authsdk_title_tv;
        public static final int authsdk_title_view = com.sq.plugin_host.R.id.authsdk_title_view;
        public static final int authsdk_webview = com.sq.plugin_host.R.id.authsdk_webview;
        public static final int btn_close = com.sq.plugin_host.R.id.btn_close;
        public static final int iv_back_bar = com.sq.plugin_host.R.id.iv_back_bar;
        public static final int iv_close_bar = com.sq.plugin_host.R.id.iv_close_bar;
        public static final int iv_customer = com.sq.plugin_host.R.id.iv_customer;
        public static final int iv_error_view = com.sq.plugin_host.R.id.iv_error_view;
        public static final int iv_forward_bar = com.sq.plugin_host.R.id.iv_forward_bar;
        public static final int iv_logo = com.sq.plugin_host.R.id.iv_logo;
        public static final int iv_refresh_bar = com.sq.plugin_host.R.id.iv_refresh_bar;
        public static final int net_error_view = com.sq.plugin_host.R.id.net_error_view;
        public static final int pns_nav_return = com.sq.plugin_host.R.id.pns_nav_return;
        public static final int pns_nav_title = com.sq.plugin_host.R.id.pns_nav_title;
        public static final int pns_optional_layer_container = com.sq.plugin_host.R.id.pns_optional_layer_container;
        public static final int pns_protocol_checkbox = com.sq.plugin_host.R.id.pns_protocol_checkbox;
        public static final int pns_protocol_textview = com.sq.plugin_host.R.id.pns_protocol_textview;
        public static final int sy37_web_toolbar = com.sq.plugin_host.R.id.sy37_web_toolbar;
        public static final int tv_cancel = com.sq.plugin_host.R.id.tv_cancel;
        public static final int tv_content = com.sq.plugin_host.R.id.tv_content;
        public static final int tv_copy = com.sq.plugin_host.R.id.tv_copy;
        public static final int tv_msg = com.sq.plugin_host.R.id.tv_msg;
        public static final int tv_sversion = com.sq.plugin_host.R.id.tv_sversion;
        public static final int tv_title = com.sq.plugin_host.R.id.tv_title;
        public static final int view_close = com.sq.plugin_host.R.id.view_close;
        public static final int webView = com.sq.plugin_host.R.id.webView;
        public static final int web_back_bar = com.sq.plugin_host.R.id.web_back_bar;
        public static final int web_close_bar = com.sq.plugin_host.R.id.web_close_bar;
        public static final int web_forward_bar = com.sq.plugin_host.R.id.web_forward_bar;
        public static final int web_refresh_bar = com.sq.plugin_host.R.id.web_refresh_bar;
        public static final int web_tool_bar = com.sq.plugin_host.R.id.web_tool_bar;
    }

    public static final class drawable {
        public static final int authsdk_bg_loading_dialog = com.sq.plugin_host.R.drawable.authsdk_bg_loading_dialog;
        public static final int authsdk_checkbox_checked_bg = com.sq.plugin_host.R.drawable.authsdk_checkbox_checked_bg;
        public static final int authsdk_checkbox_uncheck_bg = com.sq.plugin_host.R.drawable.authsdk_checkbox_uncheck_bg;
        public static final int authsdk_dialog_login_btn_bg = com.sq.plugin_host.R.drawable.authsdk_dialog_login_btn_bg;
        public static final int authsdk_dialog_shape_corner = com.sq.plugin_host.R.drawable.authsdk_dialog_shape_corner;
        public static final int authsdk_load_dot_white = com.sq.plugin_host.R.drawable.authsdk_load_dot_white;
        public static final int authsdk_return_bg = com.sq.plugin_host.R.drawable.authsdk_return_bg;
        public static final int authsdk_waiting_icon = com.sq.plugin_host.R.drawable.authsdk_waiting_icon;
        public static final int sy37_shape_white_radius_4 = com.sq.plugin_host.R.drawable.sy37_shape_white_radius_4;
        public static final int sy37_web_back_disable = com.sq.plugin_host.R.drawable.sy37_web_back_disable;
        public static final int sy37_web_back_enable = com.sq.plugin_host.R.drawable.sy37_web_back_enable;
        public static final int sy37_web_exit = com.sq.plugin_host.R.drawable.sy37_web_exit;
        public static final int sy37_web_forward_disable = com.sq.plugin_host.R.drawable.sy37_web_forward_disable;
        public static final int sy37_web_forward_enable = com.sq.plugin_host.R.drawable.sy37_web_forward_enable;
        public static final int sy37_web_refresh = com.sq.plugin_host.R.drawable.sy37_web_refresh;
        public static final int sysq_dialog_login_bg = com.sq.plugin_host.R.drawable.sysq_dialog_login_bg;
        public static final int sysq_dialog_login_privacy_check_box = com.sq.plugin_host.R.drawable.sysq_dialog_login_privacy_check_box;
        public static final int sysq_ic_check_normal = com.sq.plugin_host.R.drawable.sysq_ic_check_normal;
        public static final int sysq_ic_close = com.sq.plugin_host.R.drawable.sysq_ic_close;
        public static final int sysq_ic_logo = com.sq.plugin_host.R.drawable.sysq_ic_logo;
        public static final int sysq_icon_customer = com.sq.plugin_host.R.drawable.sysq_icon_customer;
    }

    public static final class dimen {
        public static final int pns_action_bar_height = com.sq.plugin_host.R.dimen.pns_action_bar_height;
    }

    public static final class color {
        public static final int pns_action_bar_background = com.sq.plugin_host.R.color.pns_action_bar_background;
        public static final int sysq_dialog_login_border = com.sq.plugin_host.R.color.sysq_dialog_login_border;
        public static final int sysq_dialog_login_text_gray = com.sq.plugin_host.R.color.sysq_dialog_login_text_gray;
    }

    public static final class anim {
        public static final int authsdk_anim_loading = com.sq.plugin_host.R.anim.authsdk_anim_loading;
        public static final int in_activity = com.sq.plugin_host.R.anim.in_activity;
        public static final int out_activity = com.sq.plugin_host.R.anim.out_activity;
    }
}
