package com.ixvaren.mobile;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int colorPrimary;
        public static int ixvaren_splash_background;
        public static int splashscreen_background;

        static {
            colorPrimary = 0x7f060032;
            ixvaren_splash_background = 0x7f0603b6;
            splashscreen_background = 0x7f0603c5;
        }
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background;
        public static int ic_notification;
        public static int ic_stat_ixvaren;
        public static int node_modules_exporouter_assets_arrow_down;
        public static int node_modules_exporouter_assets_arrow_right;
        public static int node_modules_exporouter_assets_checkmark;
        public static int node_modules_exporouter_assets_error;
        public static int node_modules_exporouter_assets_file;
        public static int node_modules_exporouter_assets_forward;
        public static int node_modules_exporouter_assets_pkg;
        public static int node_modules_exporouter_assets_reactnavigation_elements_backicon;
        public static int node_modules_exporouter_assets_reactnavigation_elements_backiconmask;
        public static int node_modules_exporouter_assets_reactnavigation_elements_clearicon;
        public static int node_modules_exporouter_assets_reactnavigation_elements_closeicon;
        public static int node_modules_exporouter_assets_reactnavigation_elements_searchicon;
        public static int node_modules_exporouter_assets_sitemap;
        public static int node_modules_exporouter_assets_unmatched;
        public static int ixvaren_launcher_background;
        public static int ixvaren_launcher_foreground;
        public static int ixvaren_launcher_monochrome;
        public static int ixvaren_splash_graphic;
        public static int rn_edit_text_material;
        public static int splashscreen_logo;

        static {
            ic_launcher_background = 0x7f0800fe;
            ic_notification = 0x7f080107;
            ic_stat_ixvaren = 0x7f08010d;
            node_modules_exporouter_assets_arrow_down = 0x7f080196;
            node_modules_exporouter_assets_arrow_right = 0x7f080197;
            node_modules_exporouter_assets_checkmark = 0x7f080198;
            node_modules_exporouter_assets_error = 0x7f080199;
            node_modules_exporouter_assets_file = 0x7f08019a;
            node_modules_exporouter_assets_forward = 0x7f08019b;
            node_modules_exporouter_assets_pkg = 0x7f08019c;
            node_modules_exporouter_assets_reactnavigation_elements_backicon = 0x7f08019d;
            node_modules_exporouter_assets_reactnavigation_elements_backiconmask = 0x7f08019e;
            node_modules_exporouter_assets_reactnavigation_elements_clearicon = 0x7f08019f;
            node_modules_exporouter_assets_reactnavigation_elements_closeicon = 0x7f0801a0;
            node_modules_exporouter_assets_reactnavigation_elements_searchicon = 0x7f0801a1;
            node_modules_exporouter_assets_sitemap = 0x7f0801a2;
            node_modules_exporouter_assets_unmatched = 0x7f0801a3;
            ixvaren_launcher_background = 0x7f0801b1;
            ixvaren_launcher_foreground = 0x7f0801b2;
            ixvaren_launcher_monochrome = 0x7f0801b3;
            ixvaren_splash_graphic = 0x7f0801b4;
            rn_edit_text_material = 0x7f0801b9;
            splashscreen_logo = 0x7f0801c1;
        }
    }

    public static final class integer {
        private integer() {}

        public static int react_native_dev_server_port;

        static {
            react_native_dev_server_port = 0x7f0b0049;
        }
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher;
        public static int ic_launcher_round;

        static {
            ic_launcher = 0x7f100000;
            ic_launcher_round = 0x7f100001;
        }
    }

    public static final class raw {
        private raw() {}

        public static int im023_007_test_ca;
        public static int im024_task_ca;
        public static int keep;
        public static int node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular;
        public static int ixvaren_selfhosted_ca;

        static {
            im023_007_test_ca = 0x7f120001;
            im024_task_ca = 0x7f120002;
            keep = 0x7f120003;
            node_modules_expogooglefonts_materialsymbols_400regular_materialsymbols_400regular = 0x7f120004;
            ixvaren_selfhosted_ca = 0x7f120005;
        }
    }

    public static final class string {
        private string() {}

        public static int app_name;
        public static int call_in_progress_video;
        public static int call_in_progress_voice;
        public static int chat_new_messages;
        public static int expo_system_ui_user_interface_style;
        public static int gcm_defaultSenderId;
        public static int google_api_key;
        public static int google_app_id;
        public static int google_crash_reporting_api_key;
        public static int google_storage_bucket;
        public static int incoming_call_accept;
        public static int incoming_call_channel_name;
        public static int incoming_call_reject;
        public static int media_projection_notification_text;
        public static int media_projection_notification_title;
        public static int meeting_in_progress;
        public static int ongoing_channel_name;
        public static int ongoing_hangup;
        public static int ongoing_leave;
        public static int ongoing_notification_channel_name;
        public static int ongoing_stop_share;
        public static int ixvaren_publishable_key;
        public static int ixvaren_server_url;
        public static int project_id;
        public static int react_native_dev_server_ip;
        public static int screen_share_in_progress;

        static {
            app_name = 0x7f13001f;
            call_in_progress_video = 0x7f130026;
            call_in_progress_voice = 0x7f130027;
            chat_new_messages = 0x7f130057;
            expo_system_ui_user_interface_style = 0x7f1300bd;
            gcm_defaultSenderId = 0x7f1300c9;
            google_api_key = 0x7f1300cd;
            google_app_id = 0x7f1300ce;
            google_crash_reporting_api_key = 0x7f1300cf;
            google_storage_bucket = 0x7f1300d0;
            incoming_call_accept = 0x7f1300dc;
            incoming_call_channel_name = 0x7f1300dd;
            incoming_call_reject = 0x7f1300de;
            media_projection_notification_text = 0x7f130156;
            media_projection_notification_title = 0x7f130157;
            meeting_in_progress = 0x7f130158;
            ongoing_channel_name = 0x7f1301a2;
            ongoing_hangup = 0x7f1301a3;
            ongoing_leave = 0x7f1301a4;
            ongoing_notification_channel_name = 0x7f1301a5;
            ongoing_stop_share = 0x7f1301a6;
            ixvaren_publishable_key = 0x7f1301a7;
            ixvaren_server_url = 0x7f1301a8;
            project_id = 0x7f1301b2;
            react_native_dev_server_ip = 0x7f1301b6;
            screen_share_in_progress = 0x7f1301b8;
        }
    }

    public static final class style {
        private style() {}

        public static int AppTheme;
        public static int Theme_App_SplashScreen;

        static {
            AppTheme = 0x7f14000d;
            Theme_App_SplashScreen = 0x7f140284;
        }
    }

    public static final class xml {
        private xml() {}

        public static int im023_selfhosted_network_security;

        static {
            im023_selfhosted_network_security = 0x7f160003;
        }
    }
}
