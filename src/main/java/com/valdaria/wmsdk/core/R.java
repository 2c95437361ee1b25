package com.valdaria.wmsdk.core;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int black = 2131034146;
        public static final int purple_200 = 2131034731;
        public static final int purple_500 = 2131034732;
        public static final int purple_700 = 2131034733;
        public static final int teal_200 = 2131034748;
        public static final int teal_700 = 2131034749;
        public static final int white = 2131034756;

        private color() {
        }
    }

    public static final class drawable {
        public static final int ic_launcher_background = 2131165346;
        public static final int ic_launcher_foreground = 2131165347;

        private drawable() {
        }
    }

    public static final class id {
        public static final int btn_close = 2131230830;
        public static final int imageview_show_today_back = 2131230990;
        public static final int layout_not_full_webview = 2131231004;
        public static final int textview_show_today = 2131231232;
        public static final int webview_main = 2131231265;
        public static final int webview_main2 = 2131231266;
        public static final int webview_main3 = 2131231267;

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_wmwebview = 2131427359;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131492866;
        public static final int ic_launcher_round = 2131492869;

        private mipmap() {
        }
    }

    public static final class string {
        public static final int app_name = 2131689505;

        private string() {
        }
    }

    public static final class style {
        public static final int AppFullScreenTheme = 2131755017;

        private style() {
        }
    }

    public static final class xml {
        public static final int backup_rules = 2131886080;
        public static final int data_extraction_rules = 2131886082;

        private xml() {
        }
    }
}
