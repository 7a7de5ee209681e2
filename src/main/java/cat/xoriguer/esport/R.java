package cat.xoriguer.esport;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int giny_boto = 2131165274;
        public static int giny_fons = 2131165275;
        public static int ic_launcher_background = 2131165282;
        public static int ic_launcher_foreground = 2131165283;
        public static int ic_stat_esport = 2131165284;
        public static int splash = 2131165299;
    }

    public static final class id {
        private id() {}
        public static int giny_boto = 2131230814;
        public static int giny_linia1 = 2131230815;
        public static int giny_linia2 = 2131230816;
        public static int giny_text = 2131230817;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131427356;
        public static int giny = 2131427359;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558428;
        public static int custom_url_scheme = 2131558436;
        public static int giny_desc = 2131558437;
        public static int package_name = 2131558439;
        public static int title_activity_main = 2131558442;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;
    }

    public static final class xml {
        private xml() {}
        public static int config = 2131755008;
        public static int file_paths = 2131755009;
        public static int giny_info = 2131755010;
    }

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 2131034168;
    }
}
