package com.draderel.vungleplugin;

public final class R {
    public static final class attr {
    }
    public static final class dimen {
        public static final int padding_large=0x7f040002;
        public static final int padding_medium=0x7f040001;
        public static final int padding_small=0x7f040000;
    }
    public static final class drawable {
        public static final int ic_action_search=0x7f020000;
        public static final int ic_launcher=0x7f020001;
        public static final int vunglepub_sdk_close=0x7f020002;
        public static final int vunglepub_sdk_mute=0x7f020003;
        public static final int vunglepub_sdk_unmute=0x7f020004;
    }
    public static final class id {
        public static final int btn=0x7f080001;
        public static final int btn2=0x7f080002;
        public static final int menu_settings=0x7f080003;
        public static final int textView1=0x7f080000;
    }
    public static final class layout {
        public static final int activity_vungle_main=0x7f030000;
    }
    public static final class menu {
        public static final int activity_vungle_main=0x7f070000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int hello_world=0x7f050001;
        public static final int menu_settings=0x7f050002;
        public static final int title_activity_vungle_main=0x7f050003;
    }
    public static final class style {
        public static final int AppTheme=0x7f060000;
    }
}
