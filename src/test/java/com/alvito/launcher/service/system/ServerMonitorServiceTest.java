/*
 * Runs ServerMonitorService against a chosen status URL and checks the first status it reports:
 * online with at least one player when the backend answers, offline when nothing listens on the
 * port. The URL lives in a static field, so poll swaps it in and puts the old value back.
 */
package com.alvito.launcher.service.system;

import com.alvito.launcher.TestEnv;
import com.alvito.launcher.config.LauncherConstants;
import com.alvito.launcher.model.ServerStatus;

import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Server status from the stand-in's status URL, and offline when it does not answer. */
class ServerMonitorServiceTest {

    @BeforeAll
    static void start() throws Exception {
        TestEnv.start();
    }

    /**
     * Takes the first status report, waiting up to 20 seconds; the finally block stops the monitor
     * and restores the shared URL even when the wait times out, so later tests see the original
     * value.
     */
    private static ServerStatus poll(String url) throws Exception {
        String saved = LauncherConstants.SERVER_STATUS_URL;
        LauncherConstants.SERVER_STATUS_URL = url;
        ServerMonitorService monitor = new ServerMonitorService();
        CompletableFuture<ServerStatus> status = new CompletableFuture<>();
        // A CompletableFuture completes only once, so later reports from the still-running monitor
        // are ignored.
        monitor.setOnStatusUpdate(status::complete);
        try {
            monitor.start();
            return status.get(20, TimeUnit.SECONDS);
        } finally {
            monitor.stop();
            LauncherConstants.SERVER_STATUS_URL = saved;
        }
    }

    @Test
    void reportsOnlineCountThenOfflineWhenUnreachable() throws Exception {
        // The backend's /status handler reports the number of live access tokens as onlineCount,
        // so this sign-in makes the count at least 1.
        TestEnv.login("player@example.com");
        ServerStatus online = poll(TestEnv.stub.baseUrl() + "/status");
        assertTrue(online.isOnline() && online.getOnlineCount() >= 1);

        int closedPort;
        // Port 0 binds any free port; the socket closes at once, leaving a port that normally has
        // no listener, so the status request fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertFalse(poll("http://127.0.0.1:" + closedPort + "/status").isOnline());
    }
}
