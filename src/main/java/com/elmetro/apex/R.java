package com.elmetro.apex;

public final class R {
    private R() {}

    public static final class drawable {
        public static int apex_eyes = 0x7f040000;
        public static int apex_mark = 0x7f040001;
        public static int apex_mark_blue = 0x7f040002;
        public static int ic_launcher_foreground = 0x7f040009;
        public static int splash = 0x7f040017;

        private drawable() {}
    }

    public static final class color {
        public static int signal_blue = 0x7f020006;
        public static int void_ground = 0x7f020007;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;
        public static int bar_description = 0x7f090002;
        public static int bar_switch = 0x7f090003;
        public static int cancel = 0x7f09000b;
        public static int choose_elmetro = 0x7f09000c;
        public static int choose_elmetro_desc = 0x7f09000d;
        public static int choose_client = 0x7f09000e;
        public static int choose_client_desc = 0x7f09000f;
        public static int choose_done = 0x7f090010;
        public static int choose_explain = 0x7f090011;
        public static int choose_hint = 0x7f090012;
        public static int choose_operator = 0x7f090013;
        public static int choose_operator_desc = 0x7f090014;
        public static int choose_title = 0x7f090015;
        public static int here = 0x7f090016;
        public static int shortcut_elmetro = 0x7f090017;
        public static int shortcut_client = 0x7f090018;
        public static int shortcut_operator = 0x7f090019;
        public static int switch_explain = 0x7f09001b;
        public static int switch_title = 0x7f09001c;
        public static int where_elmetro = 0x7f09001d;
        public static int where_client = 0x7f09001e;
        public static int where_operator = 0x7f09001f;
        public static int where_prisoners = 0x7f090020;
        public static int where_supply = 0x7f090021;

        private string() {}
    }

    public static final class style {
        public static int Theme_Apex = 0x7f0a0005;

        private style() {}
    }

    public static final class xml {
        public static int shortcuts = 0x7f0c0000;

        private xml() {}
    }
}
