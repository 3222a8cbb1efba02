/*
 * Forwards warning and error log entries to the backend's /launcher/logs endpoint without blocking
 * the caller. send formats and truncates each entry and drops it into a bounded in-memory queue. A
 * single daemon thread, started by the constructor, drains that queue and hands each entry to
 * sendToApi, which serializes it to JSON and posts it with the JDK HttpClient. Failures anywhere
 * on this path are swallowed, so logging never throws back into the caller, and shutdown only
 * clears the flag the worker loop checks.
 */
package com.alvito.launcher.service.system;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.alvito.launcher.config.LauncherConstants;
import com.alvito.launcher.i18n.I18n;
import com.alvito.launcher.service.auth.AuthService;
import com.alvito.launcher.util.HttpUtil;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sends warning/error log entries to the backend remote logging API.
 * <p>Entries are queued in-memory and sent asynchronously (non-blocking).
 * Failures are silently discarded to avoid cascading errors.</p>
 */
public final class RemoteLogService {

    private static final RemoteLogService INSTANCE = new RemoteLogService();

    /**
     * NON_NULL drops null fields from the JSON, so an entry with no throwable or no email simply
     * has no stackTrace or email key.
     */
    private static final ObjectMapper mapper = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private final HttpClient httpClient;
    /**
     * Capacity 100: once 100 entries are pending, offer in send returns false and further entries
     * are dropped rather than blocking the logging thread.
     */
    private final LinkedBlockingQueue<LogEntry> queue = new LinkedBlockingQueue<>(100);
    /**
     * volatile so the worker thread sees the write made by shutdown from another thread.
     */
    private volatile boolean running = true;

    // Cached system info
    private static final String OS_INFO = buildOsInfo();

    private RemoteLogService() {
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .build();

        // A daemon thread, so pending entries never keep the JVM alive at exit.
        Thread worker = new Thread(this::processQueue, "remote-log-sender");
        worker.setDaemon(true);
        worker.start();
    }

    public static RemoteLogService getInstance() {
        return INSTANCE;
    }

    /**
     * Enqueues a log entry for remote delivery.
     * Safe to call from any thread. Never throws.
     */
    public void send(String level, String loggerName, String message, Throwable throwable) {
        try {
            String stackTrace = null;
            if (throwable != null) {
                StringWriter sw = new StringWriter();
                throwable.printStackTrace(new PrintWriter(sw));
                stackTrace = sw.toString();
                // Truncate to reasonable size
                if (stackTrace.length() > 10000) {
                    stackTrace = stackTrace.substring(0, 10000);
                }
            }

            // Prefix with logger name
            String fullMessage = buildMessage(loggerName, message);
            // The 5000-character cap includes the "[loggerName] " prefix; with loggerName "a.B"
            // the prefix is 6 characters, leaving at most 4994 for the message itself.
            if (fullMessage.length() > 5000) {
                fullMessage = fullMessage.substring(0, 5000);
            }

            String email = null;
            try {
                // Any failure reading the current user's email leaves it null, and the mapper then
                // omits it.
                email = AuthService.getInstance().getEmail();
            } catch (Exception ignored) {
            }

            // offer rather than put, so a full queue drops this entry instead of waiting.
            queue.offer(new LogEntry(level, fullMessage, stackTrace, email));
        } catch (Exception ignored) {
            // Never let queue issues propagate
        }
    }

    private String buildMessage(String loggerName, String message) {
        return "[" + loggerName + "] " + message;
    }

    private void processQueue() {
        while (running) {
            try {
                // The one-second timeout makes the loop recheck running at least once a second, so
                // after shutdown the thread exits within about a second even when the queue is
                // empty.
                LogEntry entry = queue.poll(1, TimeUnit.SECONDS);
                if (entry != null) {
                    sendToApi(entry);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag and ends the loop; any other exception is ignored,
                // so one failing entry does not stop the worker.
                Thread.currentThread().interrupt();
                break;
            } catch (Exception ignored) {
            }
        }
    }

    private void sendToApi(LogEntry entry) {
        try {
            String json = mapper.writeValueAsString(entry);
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(LauncherConstants.API_BASE_URL + "/launcher/logs"))
                    .timeout(Duration.ofSeconds(5))
                    .header("Content-Type", "application/json")
                    .header("X-User-Agent", HttpUtil.USER_AGENT)
                    .header(LauncherConstants.LANGUAGE_HEADER, I18n.getLocale().getLanguage())
                    .POST(HttpRequest.BodyPublishers.ofString(json))
                    .build();
            // The returned future is not awaited and the response body is discarded, so the worker
            // moves on at once and the HTTP status is never inspected.
            httpClient.sendAsync(request, HttpResponse.BodyHandlers.discarding());
        } catch (Exception ignored) {
        }
    }

    /**
     * Joins name, version and arch with single spaces; a missing name becomes "Unknown", and a
     * missing version or arch leaves an empty segment between the spaces.
     */
    private static String buildOsInfo() {
        return System.getProperty("os.name", "Unknown") + " "
                + System.getProperty("os.version", "") + " "
                + System.getProperty("os.arch", "");
    }

    /**
     * Shuts down the background sender thread.
     */
    public void shutdown() {
        running = false;
    }

    // --- DTO ---

    private static class LogEntry {
        @JsonProperty("level")
        final String level;
        @JsonProperty("message")
        final String message;
        @JsonProperty("stackTrace")
        final String stackTrace;
        @JsonProperty("email")
        final String email;
        @JsonProperty("launcherVersion")
        final String launcherVersion = LauncherConstants.LAUNCHER_VERSION;
        @JsonProperty("os")
        final String os = OS_INFO;

        LogEntry(String level, String message, String stackTrace, String email) {
            this.level = level;
            this.message = message;
            this.stackTrace = stackTrace;
            this.email = email;
        }
    }
}
