package com.example.fuyinjiayuan;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131034855;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165323;
        public static int ic_launcher_foreground = 2131165324;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_retry = 2131230819;
        public static int custom_view_container = 2131230859;
        public static int layout_error = 2131230955;
        public static int layout_loading = 2131230956;
        public static int swipeRefreshLayout = 2131231155;
        public static int tv_error = 2131231202;
        public static int webview = 2131231217;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int silent = 2131689472;

        private raw() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int browser_ua = 2131755044;
        public static int custom_ua_suffix = 2131755049;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_Fuyinjiayuan = 2131820633;
        public static int Theme_Fuyinjiayuan = 2131821101;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;
        public static int network_security_config = 2131951619;

        private xml() {
        }
    }
}
