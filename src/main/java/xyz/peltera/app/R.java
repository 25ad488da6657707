package xyz.peltera.app;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int ic_douwa = 0x7f040007;
        public static int douwa_nav_logo = 0x7f040000;

        private drawable() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;

        private style() {
        }
    }

    public static final class font {
        public static int sanjijinsongcu = 0x7f050000;

        private font() {
        }
    }
}
