package app.melbelor.companion;

public final class R {
    private R() {}

    public static final class color {
        public static int melbelor_icon_background = 0x7f05004f;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f070057;
        public static int ic_refresh = 0x7f070058;
        public static int ic_stat_melbelor = 0x7f070059;
        public static int melbelor_brandmark = 0x7f070066;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;

        private mipmap() {}
    }
}
