/*
 * Polls a configured status URL every 30 seconds on a daemon scheduler thread and reports each
 * result to a single callback. start creates the scheduler, or does nothing when no URL is
 * configured. poll fetches the JSON and parses it into a ServerStatus, and stop shuts the
 * scheduler down. The callback is called on the scheduler thread, not on a UI thread.
 */
package com.alvito.launcher.service.system;

import com.alvito.launcher.config.LauncherConstants;
import com.alvito.launcher.model.ServerStatus;
import com.alvito.launcher.util.HttpUtil;
import com.alvito.launcher.util.JsonUtil;
import com.alvito.launcher.util.ThreadUtil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server status monitor: polls the status API to determine the server's online/offline status.
 */
public class ServerMonitorService {

    private static final Logger log = LoggerFactory.getLogger(ServerMonitorService.class);
    private static final long POLL_INTERVAL_SECONDS = 30;

    private ScheduledExecutorService scheduler;
    private Consumer<ServerStatus> onStatusUpdate;

    /**
     * Starts the polling task.
     */
    public void start() {
        // With an empty URL no scheduler is created, so scheduler stays null and stop does
        // nothing.
        if (LauncherConstants.SERVER_STATUS_URL.isEmpty()) {
            log.info("No server status URL configured, monitor disabled.");
            return;
        }

        scheduler = Executors.newSingleThreadScheduledExecutor(
                ThreadUtil.daemonFactory("server-monitor"));
        // An initial delay of 0 runs the first poll at once; a callback set after that first run
        // misses its result.
        scheduler.scheduleAtFixedRate(this::poll, 0, POLL_INTERVAL_SECONDS, TimeUnit.SECONDS);
        log.info("Server monitor started, polling every {}s", POLL_INTERVAL_SECONDS);
    }

    /**
     * Stops the polling task.
     */
    public void stop() {
        if (scheduler != null && !scheduler.isShutdown()) {
            // shutdownNow cancels future runs and interrupts the scheduler thread if a poll is in
            // progress.
            scheduler.shutdownNow();
        }
    }

    private void poll() {
        try {
            String json = HttpUtil.getString(LauncherConstants.SERVER_STATUS_URL);
            ServerStatus status = JsonUtil.fromJson(json, ServerStatus.class);
            if (onStatusUpdate != null) {
                onStatusUpdate.accept(status);
            }
        } catch (Exception e) {
            log.debug("Server status poll failed: {}", e.getMessage());
            if (onStatusUpdate != null) {
                // Any fetch or parse failure is reported as offline, with 0 as the second value,
                // so listeners see the server as down rather than keeping the last status.
                onStatusUpdate.accept(new ServerStatus(false, 0));
            }
        }
    }

    /**
     * Sets the status update callback.
     */
    public void setOnStatusUpdate(Consumer<ServerStatus> onStatusUpdate) {
        this.onStatusUpdate = onStatusUpdate;
    }
}
