/*
 * Reports whether the JVM runs on Windows from the os.name property, ignoring case.
 */
package com.alvito.launcher.util;

/**
 * Operating system checks.
 */
public final class OSUtil {

    private OSUtil() {}

    public static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }
}
