package com.alvito.launcher.util;

import com.alvito.launcher.i18n.I18n;

import java.net.ConnectException;
import java.net.UnknownHostException;
import java.net.http.HttpTimeoutException;

import javax.net.ssl.SSLException;

/**
 * Turns error codes and network failures into texts in the current language.
 */
public final class ErrorUtil {

    private ErrorUtil() {}

    /**
     * The network codes of ApiClient.toNetworkException and SERVER_ERROR get a localized text; any
     * other code shows the server's message, or the generic server error when there is none.
     */
    public static String getLocalizedError(String code, String message) {
        String key = code == null ? null : switch (code) {
            case "SSL_ERROR" -> "error.ssl";
            case "TIMEOUT_ERROR" -> "error.timeout";
            case "CONNECT_ERROR" -> "error.connect";
            case "DNS_ERROR" -> "error.dns";
            case "NETWORK_ERROR" -> "error.network";
            case "SERVER_ERROR" -> "error.server";
            default -> null;
        };
        if (key != null) {
            return I18n.get(key);
        }
        return message != null && !message.isBlank() ? message : I18n.get("error.server");
    }

    public static String getLocalizedNetworkError(Exception e) {
        return getLocalizedNetworkError(e, I18n.get("error.server"));
    }

    /**
     * Walks the cause chain like ApiClient.toNetworkException: the first network failure found
     * gives its localized text, anything else the fallback.
     */
    public static String getLocalizedNetworkError(Exception e, String fallback) {
        Throwable cause = e;
        while (cause != null) {
            if (cause instanceof SSLException) return I18n.get("error.ssl");
            if (cause instanceof HttpTimeoutException) return I18n.get("error.timeout");
            if (cause instanceof ConnectException) return I18n.get("error.connect");
            if (cause instanceof UnknownHostException) return I18n.get("error.dns");
            cause = cause.getCause();
        }
        return fallback;
    }
}
