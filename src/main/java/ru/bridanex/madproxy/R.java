package ru.bridanex.madproxy;

public final class R {
    private R() {
    }

    public static final class array {
        public static int bundled_libs = 2130771968;
        public static int load_local_libs = 2130771969;
        public static int qt_libs = 2130771970;

        private array() {
        }
    }


    public static final class drawable {
        public static int ic_vpn = 2131034118;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131296256;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131361793;
        public static int bundle_local_qt_libs = 2131361794;
        public static int fatal_error_msg = 2131361802;
        public static int system_libs_prefix = 2131361804;
        public static int use_local_qt_libs = 2131361805;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131427328;

        private style() {
        }
    }

    public static final class xml {
        public static int qtprovider_paths = 2131558400;

        private xml() {
        }
    }
}
