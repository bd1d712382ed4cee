package cc.miledor.oboeru_app;

public final class R {

    public static final class color {
        public static int black = 2130968578;
        public static int purple_200 = 2130968627;
        public static int purple_500 = 2130968628;
        public static int purple_700 = 2130968629;
        public static int teal_200 = 2130968630;
        public static int teal_700 = 2130968631;
        public static int white = 2130968634;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131099685;
        public static int ic_launcher_foreground = 2131099686;

        private drawable() {
        }
    }

    public static final class layout {
        public static int widget_loading = 2131362964;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131427328;
        public static int ic_launcher_foreground = 2131427329;
        public static int ic_launcher_round = 2131427330;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131558401;
        public static int shortcut_open_long = 2131558485;
        public static int shortcut_open_short = 2131558486;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Oboeru_app = 2131623978;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;
        public static int home_widget_info = 2131755010;
        public static int shortcuts = 2131755012;

        private xml() {
        }
    }

    private R() {
    }
}
