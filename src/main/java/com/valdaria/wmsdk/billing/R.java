package com.valdaria.wmsdk.billing;

public final class R {
    private R() {}

    public static final class color {
        public static final int black = 2131034146;
        public static final int purple_200 = 2131034731;
        public static final int purple_500 = 2131034732;
        public static final int purple_700 = 2131034733;
        public static final int teal_200 = 2131034748;
        public static final int teal_700 = 2131034749;
        public static final int white = 2131034756;

        private color() {}
    }

    public static final class drawable {
        public static final int ic_launcher_background = 2131165346;
        public static final int ic_launcher_foreground = 2131165347;

        private drawable() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131492866;
        public static final int ic_launcher_round = 2131492869;

        private mipmap() {}
    }

    public static final class string {
        public static final int app_name = 2131689505;

        public static final int facebook_app_id = 2131689572;

        public static final int google_web_client_id = 2131689583;

        private string() {}
    }

    public static final class style {
        public static final int Theme_Wmsdkcore = 2131755629;

        private style() {}
    }

    public static final class xml {
        public static final int backup_rules = 2131886080;

        public static final int data_extraction_rules = 2131886082;

        private xml() {}
    }
}
