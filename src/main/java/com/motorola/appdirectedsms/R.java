package com.motorola.appdirectedsms;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class string {
        public static final int button_ok=0x7f030003;
        public static final int config_adsPrefix=0x7f030000;
        public static final int config_urlPrefix=0x7f030001;
        public static final int message_title=0x7f030002;
    }
}
