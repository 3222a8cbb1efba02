/*
 * Exercises application start through TestEnv. It covers the config file written at init and
 * session storage across login and logout. It also checks that the main window fills its account
 * and project lists from the stub backend and that a refresh against a server that never answers
 * does not block the FX thread. Finally, a second launcher process must hand off to the running
 * one. Both tests share the one per-JVM App and AuthService session, so each signs in itself
 * before relying on it.
 */
package com.alvito.launcher;

import com.alvito.launcher.config.ConfigLoader;
import com.alvito.launcher.config.ConfigPaths;
import com.alvito.launcher.config.LauncherConstants;
import com.alvito.launcher.service.auth.AuthService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.alvito.launcher.TestEnv.await;
import static com.alvito.launcher.TestEnv.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Start (config, single instance, stored session) and the main window. */
class AppStartTest {

    @BeforeAll
    static void start() throws Exception {
        TestEnv.start();
    }

    @Test
    void startCreatesConfigAndRestoresStoredSession() throws Exception {
        assertTrue(Files.exists(ConfigPaths.getConfigFile()));
        // The in-memory config language must match what ConfigLoader reads back from the file on
        // disk.
        assertEquals(TestEnv.app.getAppConfig().getLanguage(), ConfigLoader.load().getLanguage());

        TestEnv.login("player@example.com");
        // After logout no session is stored, so loadSession finds nothing; a fresh login stores
        // one again.
        AuthService.getInstance().logout();
        assertFalse(AuthService.getInstance().loadSession());
        TestEnv.login("player@example.com");
        assertTrue(AuthService.getInstance().loadSession());
    }

    @Test
    void mainWindowShowsAccountsAndProjectsAndSecondInstanceRaisesIt() throws Exception {
        TestEnv.login("player@example.com");
        TestEnv.app.getAppConfig().setTourMainCompleted(true);
        Stage stage = fx(() -> {
            Stage s = new Stage();
            TestEnv.app.start(s);
            return s;
        });

        // Waits for two accounts and two projects, the counts the stub backend serves for this
        // user.
        await(() -> ((ComboBox<?>) stage.getScene().lookup("#accountComboBox")).getItems().size() == 2
                && ((HBox) stage.getScene().lookup("#projectSwitcher")).getChildren().size() == 2);

        // Refreshing the accounts from a server that does not answer leaves the window responsive.
        String api = LauncherConstants.API_BASE_URL;
        // Port 0 picks a free loopback port. The socket accepts connections into its backlog of 5
        // but never reads or replies, so requests hang instead of failing fast.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            LauncherConstants.API_BASE_URL = "http://127.0.0.1:" + silent.getLocalPort();
            long start = System.currentTimeMillis();
            fx(() -> {
                ((Button) stage.getScene().lookup("#refreshAccountsButton")).fire();
                return null;
            });
            // fx returns only once the button handler has finished, so staying under 2000 ms means
            // the request did not run on the FX thread.
            assertTrue(System.currentTimeMillis() - start < 2000, "refresh blocked the FX thread");
        } finally {
            // Restored in finally so later tests reach the stub again even when the assertion
            // above fails.
            LauncherConstants.API_BASE_URL = api;
        }

        // A second launcher with the same home exits at once and brings this window back.
        fx(() -> {
            // Hidden first, so that the window showing again proves the second instance reached
            // this one.
            stage.hide();
            return null;
        });
        // Child JVM with the same classpath and user.home, running headless Monocle with software
        // rendering against the stub backend.
        Process second = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + TestEnv.home, "-Dglass.platform=Monocle", "-Dmonocle.platform=Headless",
                "-Dprism.order=sw", "-Dlauncher.apiBaseUrl=" + TestEnv.stub.baseUrl(),
                "com.alvito.launcher.Main").inheritIO().start();
        // waitFor returns false if the child is still running after 60 s.
        assertTrue(second.waitFor(60, TimeUnit.SECONDS), "second instance should exit");
        await(stage::isShowing);
    }
}
