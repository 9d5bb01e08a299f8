package com.pelvevex.app;

/**
 * Auto-generated build configuration.
 */
public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.pelvevex.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.0.0";
    public static final int VERSION_CODE = 1;
    public static final String API_BASE_URL = "https://game-server.example/";
    public static final boolean ENABLE_LOGGING = false;
}
