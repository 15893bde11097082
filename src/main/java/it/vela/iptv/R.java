package it.vela.iptv;

public final class R {
    public static final class drawable {
        public static int dialog_background = 0x7f0800a2;
        public static int ic_tmdb = 0x7f0801aa;
        public static int ic_yuppi = 0x7f0801b4;
        public static int tv_banner = 0x7f080258;
        private drawable() {}
    }

    public static final class style {
        public static int Theme_Vela = 0x7f100146;
        public static int Theme_Vela_Dialog = 0x7f100147;
        private style() {}
    }

    public static final class xml {
        public static int update_paths = 0x7f120000;
        private xml() {}
    }

    private R() {}
}
