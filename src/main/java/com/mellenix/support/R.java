package com.mellenix.support;

public final class R {
    private R() {}

    public static final class xml {
        private xml() {}
        public static int accessibility_service = 0x7f040000;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f030000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f020001;
        public static int accessibility_description = 0x7f020000;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_mellenix = 0x7f010000;
    }
}
