package com.alvito.launcher.util;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Display formatting of durations, dates and download speeds.
 */
public final class FormatUtil {

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

    private FormatUtil() {}

    /**
     * "m:ss" below an hour, "h:mm:ss" from an hour on. Negative input counts as zero.
     */
    public static String formatDuration(long millis) {
        long seconds = Math.max(0, millis) / 1000;
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        long secs = seconds % 60;
        return hours > 0
                ? String.format("%d:%02d:%02d", hours, minutes, secs)
                : String.format("%d:%02d", minutes, secs);
    }

    /**
     * "dd.MM.yyyy HH:mm", or "" for null.
     */
    public static String formatDateTime(LocalDateTime dateTime) {
        return dateTime == null ? "" : DATE_TIME.format(dateTime);
    }

    /**
     * Bytes per second as B/s, KB/s or MB/s.
     */
    public static String formatSpeed(double bytesPerSecond) {
        if (bytesPerSecond >= 1024 * 1024) {
            return String.format(Locale.ROOT, "%.1f MB/s", bytesPerSecond / (1024 * 1024));
        }
        if (bytesPerSecond >= 1024) {
            return String.format(Locale.ROOT, "%.1f KB/s", bytesPerSecond / 1024);
        }
        return String.format(Locale.ROOT, "%.0f B/s", bytesPerSecond);
    }
}
