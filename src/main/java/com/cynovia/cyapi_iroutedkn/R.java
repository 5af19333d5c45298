package com.cynovia.cyapi_iroutedkn;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f0200c1;
    }
    public static final class string {
        public static final int app_name=0x7f08003b;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090009;
        /** 
    Application theme.
     */
        public static final int AppTheme=0x7f09000a;
    }
}
