package com.valdaria.wmsdk.auth;

public final class R {
    private R() {
    }

    public static final class color {
        public static final int B3000000 = 2131034112;

        private color() {
        }
    }

    public static final class dimen {
        public static final int dialog_button_text_size = 2131099818;
        public static final int dialog_message_text_size = 2131099819;
        public static final int dialog_radius = 2131099820;
        public static final int login_button_font_size = 2131099836;
        public static final int login_button_height = 2131099837;
        public static final int login_button_margin = 2131099838;
        public static final int login_button_width = 2131099839;

        private dimen() {
        }
    }

    public static final class drawable {
        public static final int btn_apple = 2131165272;
        public static final int btn_close = 2131165277;
        public static final int btn_facebook = 2131165278;
        public static final int btn_google = 2131165279;
        public static final int btn_guest = 2131165280;
        public static final int btn_kakao = 2131165281;
        public static final int btn_prev = 2131165282;
        public static final int btn_prev_dark = 2131165283;
        public static final int btn_webview_close = 2131165288;
        public static final int cancel = 2131165289;
        public static final int custom_dialog_background = 2131165330;
        public static final int custom_dialog_negative_button = 2131165331;
        public static final int custom_dialog_positive_button = 2131165332;
        public static final int ic_launcher_background = 2131165346;
        public static final int ic_launcher_foreground = 2131165347;
        public static final int layout_rounded = 2131165357;
        public static final int login_title = 2131165358;

        private drawable() {
        }
    }

    public static final class id {
        public static final int btn_cancel_login;
        public static final int btn_login_apple;
        public static final int btn_login_facebook;
        public static final int btn_login_google;
        public static final int btn_login_guest;
        public static final int btn_login_kakao;
        public static final int closeButton;
        public static final int dialog_message;
        public static final int dialog_negative_button;
        public static final int dialog_positive_button;
        public static final int login_button_list;
        public static final int login_title_view;
        public static final int logo_image;
        public static final int totp_web_view;
        public static final int wrapper_web_view;

        static {
            btn_cancel_login = 2131230829;
            btn_login_apple = 2131230831;
            btn_login_facebook = 2131230832;
            btn_login_google = 2131230833;
            btn_login_guest = 2131230834;
            btn_login_kakao = 2131230835;
            closeButton = 2131230864;
            dialog_message = 2131230910;
            dialog_negative_button = 2131230912;
            dialog_positive_button = 2131230914;
            login_button_list = 2131231014;
            login_title_view = 2131231015;
            logo_image = 2131231016;
            totp_web_view = 2131231240;
            wrapper_web_view = 2131231275;
        }

        private id() {
        }
    }

    public static final class layout {
        public static final int activity_login;
        public static final int activity_totp_login_webview;
        public static final int custom_dialog_layout;

        static {
            activity_login = 2131427356;
            activity_totp_login_webview = 2131427358;
            custom_dialog_layout = 2131427368;
        }

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131492866;
        public static final int ic_launcher_round = 2131492869;

        private mipmap() {
        }
    }

    public static final class raw {
        public static final int error_page = 2131623938;

        private raw() {
        }
    }

    public static final class string {
        public static final int app_name = 2131689505;
        public static final int button_label_no;
        public static final int button_label_yes;
        public static final int login_apple = 2131689589;
        public static final int login_facebook = 2131689590;
        public static final int login_google = 2131689591;
        public static final int login_guest = 2131689592;
        public static final int login_guest_message;
        public static final int login_kakao = 2131689594;
        public static final int login_title = 2131689595;

        static {
            button_label_no = 2131689509;
            button_label_yes = 2131689510;
            login_guest_message = 2131689593;
        }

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
