package hr.alralor.pay2;

public final class R {
    private R() {
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131034190;
        public static final int activity_vertical_margin = 2131034191;

        private dimen() {
        }
    }

    public static final class id {
        public static final int progressBar = 2131165400;
        public static final int webView = 2131165494;

        private id() {
        }
    }

    public static final class integer {
        public static final int api_error_http = 2131230722;
        public static final int api_error_network = 2131230723;
        public static final int api_error_parsing = 2131230724;
        public static final int api_error_unexpected = 2131230725;
        public static final int api_error_unknown = 2131230726;
        public static final int exception_parsing_error = 2131230729;

        private integer() {
        }
    }

    public static final class layout {
        public static final int activity_pay_cvv_web_view = 2131361820;
        public static final int webview = 2131361870;

        private layout() {
        }
    }

    public static final class string {
        public static final int action_settings = 2131558429;
        public static final int app_name = 2131558436;
        public static final int hello_world = 2131558522;
        public static final int title_activity_web_view_pay = 2131558600;

        private string() {
        }
    }
}
