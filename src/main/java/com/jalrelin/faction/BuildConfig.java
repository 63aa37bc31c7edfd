package com.jalrelin.faction;

/**
 * Build configuration constants, including the public and API origins
 * used by the client.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.jalrelin.faction";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "0.5.32";
    public static final int VERSION_CODE = 532;
    public static final String FACTION_PUBLIC_ORIGIN = "https://service.example";
    public static final String FACTION_API_ORIGIN = "https://api.service.example";
}
