package com.evratix.line;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int ic_camera = 0x7f04001b;
        public static int logo = 0x7f04001c;
        public static int scanner_rear = 0x7f04002a;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }
    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0b0000;
        public static int ScannerTheme = 0x7f0b0001;
    }
}
