package de.ixtano.stromping;

public final class R {

    private R() {}

    public static final class id {
        public static int statusText = 0x7f07004f;
        public static int acMessage = 0x7f070000;
        public static int batteryMessage = 0x7f07002c;
        public static int licenseText = 0x7f07003d;
        public static int activateButton = 0x7f070027;
        public static int stopButton = 0x7f070050;
        public static int intervalText = 0x7f07003a;
        public static int intervalSeek = 0x7f070039;
        public static int licenseInput = 0x7f07003c;
        public static int phone1 = 0x7f070046;
        public static int phone2 = 0x7f070047;
        public static int phone3 = 0x7f070048;
        public static int saveButton = 0x7f07004c;

        private id() {}
    }

    public static final class layout {
        public static int activity_main = 0x7f090000;

        private layout() {}
    }

    public static final class string {
        public static int app_name = 0x7f0a0001;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f0b0000;

        private style() {}
    }

    public static final class drawable {
        public static int ic_gear_settings = 0x7f06001d;
        public static int ic_launcher = 0x7f06001e;
        public static int ic_launcher_option_1 = 0x7f06001f;
        public static int ic_launcher_option_2 = 0x7f060020;
        public static int ic_launcher_option_3 = 0x7f060021;
        public static int ic_launcher_option_4 = 0x7f060022;
        public static int ic_launcher_option_5 = 0x7f060023;
        public static int button_primary = 0x7f060000;
        public static int button_secondary = 0x7f060001;
        public static int status_badge = 0x7f060031;

        private drawable() {}
    }

    public static final class color {
        public static int brand = 0x7f040002;
        public static int brand_dark = 0x7f040003;
        public static int ok = 0x7f040013;
        public static int page = 0x7f040014;
        public static int warn = 0x7f040015;

        private color() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0d0000;
        public static int data_extraction_rules = 0x7f0d0001;

        private xml() {}
    }
}
