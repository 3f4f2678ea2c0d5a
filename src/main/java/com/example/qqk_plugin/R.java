package com.example.qqk_plugin;

public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
        public static int logo_text = 0x7f0d0001;
    }
}
