package id.torvoro.app;

public final class R {

    public static final class string {
        public static int package_name = 2131558456;
        public static int app_name = 2131558428;
        public static int title_activity_main = 2131558459;
        public static int custom_url_scheme = 2131558454;

        private string() {}
    }

    public static final class color {
        public static int ic_launcher_background = 2131034179;

        private color() {}
    }

    public static final class style {
        public static int AppTheme = 2131623941;
        public static int AppTheme_NoActionBar = 2131623942;
        public static int AppTheme_NoActionBarLaunch = 2131623943;

        private style() {}
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165301;
        public static int ic_launcher_foreground = 2131165302;
        public static int ic_stat_ride = 2131165303;
        public static int splash = 2131165318;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_background = 2131492865;
        public static int ic_launcher_foreground = 2131492866;
        public static int ic_launcher_round = 2131492867;

        private mipmap() {}
    }

    public static final class id {
        public static int ride_label = 2131230853;
        public static int ride_chrono = 2131230851;
        public static int ride_distance = 2131230852;
        public static int ride_max = 2131230854;
        public static int ride_speed = 2131230855;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int notification_ride = 2131427364;

        private layout() {}
    }

    public static final class xml {
        public static int config = 2131755008;
        public static int file_paths = 2131755009;

        private xml() {}
    }

    private R() {}
}
