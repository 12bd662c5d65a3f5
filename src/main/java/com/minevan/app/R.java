package com.minevan.app;

/**
 * Resource ID constants.
 */
public final class R {

    private R() { /* no instances */ }

    public static final class drawable {

        private drawable() { /* no instances */ }

        public static int iw_icon_fg = 0x7f040006;
        public static int iw_logo    = 0x7f040007;
    }

    public static final class mipmap {

        private mipmap() { /* no instances */ }

        public static int ic_launcher       = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
    }

    public static final class style {

        private style() { /* no instances */ }

        public static int Theme_Minevan = 0x7f0a000a;
    }
}
