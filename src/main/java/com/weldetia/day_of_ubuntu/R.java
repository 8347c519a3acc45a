package com.weldetia.day_of_ubuntu;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int dawn=0x7f020000;
        public static final int dusk=0x7f020001;
        public static final int icon=0x7f020002;
        public static final int midnight=0x7f020003;
        public static final int noon=0x7f020004;
    }
    public static final class string {
        public static final int app_author=0x7f040002;
        public static final int app_description=0x7f040001;
        public static final int app_name=0x7f040000;
    }
    public static final class xml {
        public static final int day_of_ubuntu=0x7f030000;
    }
}
