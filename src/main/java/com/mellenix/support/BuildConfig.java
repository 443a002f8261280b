package com.mellenix.support;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String  APPLICATION_ID = "com.mellenix.support.debug";
    public static final String  BUILD_TYPE     = "debug";
    public static final int     VERSION_CODE   = 3;
    public static final String  VERSION_NAME   = "0.2.1-dev";
    public static final String  SUPPORT_SERVER = "https://support.example";
}
