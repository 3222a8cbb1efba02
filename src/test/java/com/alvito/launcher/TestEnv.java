package com.alvito.launcher;

import com.alvito.launcher.config.LauncherConstants;
import com.alvito.launcher.service.auth.AuthService;
import com.alvito.launcher.stub.BackendStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javafx.application.Platform;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Shared per-JVM test setup, as the program starts: a temporary user.home, the backend stand-in
 * on a free port of 127.0.0.1 (over a copy of stubs/data the tests may change), the launcher's
 * URLs pointed at it, the JavaFX toolkit (headless Monocle) and App.init.
 */
public final class TestEnv {

    public static Path home;
    public static Path data;
    public static BackendStub stub;
    public static App app;

    private TestEnv() {}

    public static synchronized void start() throws Exception {
        if (app != null) {
            return;
        }
        home = Files.createTempDirectory("launcher-home");
        System.setProperty("user.home", home.toString());
        data = copy(Paths.get("stubs/data"), Files.createTempDirectory("stub-data"));
        stub = new BackendStub(0, data);
        LauncherConstants.API_BASE_URL = stub.baseUrl();
        LauncherConstants.WEB_BASE_URL = stub.baseUrl();
        LauncherConstants.SERVER_STATUS_URL = stub.baseUrl() + "/status";

        CountDownLatch started = new CountDownLatch(1);
        Platform.startup(started::countDown);
        started.await();
        Platform.setImplicitExit(false);
        app = new App();
        app.init();
    }

    /** Signs in a sample user of the stand-in (all share one password). */
    public static void login(String email) throws Exception {
        AuthService.getInstance().login(email, "secret123", null);
    }

    /** Runs on the FX thread and waits for the result. */
    public static <T> T fx(Callable<T> action) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(action.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    /** Waits up to 20 s for the condition, checked on the FX thread. */
    public static void await(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!fx(condition::getAsBoolean)) {
            assertTrue(System.currentTimeMillis() < end, "condition not met in time");
            Thread.sleep(50);
        }
    }

    public static Path copy(Path from, Path to) throws Exception {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(f, target, java.nio.file.StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        return to;
    }
}
