/*
 * Gathers launcher-wide settings as static fields. The final fields are fixed. The non-final ones
 * start with the defaults shown and can be reassigned at runtime by any code that can reach the
 * class.
 */
package com.alvito.launcher.config;

/// Launcher constants.
public final class LauncherConstants {

    private LauncherConstants() {}

    /// Current launcher version.
    public static final String LAUNCHER_VERSION = "1.16.6";

    /**
     * Non-final, so startup or other code can overwrite these defaults before they are read.
     */
    public static String SERVER_NAME = "ODIUM WORLD";
    public static String GAME_EXECUTABLE = "system/l2.exe";
    public static String PATCH_SERVER_URL = "";
    public static String SERVER_STATUS_URL = "";

    public static String API_BASE_URL = "https://api.launcher.example";
    public static String WEB_BASE_URL = "https://launcher.example";
    public static int MAX_DOWNLOAD_THREADS = 8;
    public static int MAX_HASH_THREADS = 8;

    /// Max concurrent game instances the launcher will allow.
    public static final int DEFAULT_MAX_GAME_INSTANCES = 2;
    /**
     * volatile makes a limit written by one thread visible to threads reading it. The final
     * default keeps the starting value available after a change.
     */
    public static volatile int MAX_GAME_INSTANCES = DEFAULT_MAX_GAME_INSTANCES;

    /// Periodic account-data refresh interval.
    public static final int ACCOUNT_REFRESH_INTERVAL_MINUTES = 30;

    public static final String LANGUAGE_HEADER = "odium-launcher-language";

    public static String YOUTUBE_URL = "https://www.youtube.com/@ExampleChannel";
    public static String DISCORD_URL = "https://discord.gg/example";
    public static String WEBSITE_URL = "https://launcher.example";
    public static String TELEGRAM_URL = "https://t.me/example_chat";
}
