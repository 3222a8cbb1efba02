/*
 * Launches the stub game client from a copied stubs/game folder and checks the instance cap. With
 * a cap of 1, the first launch is allowed and no further one while that client runs. The client
 * counts as started once its launches.log holds the login and password.
 */
package com.alvito.launcher.service.game;

import com.alvito.launcher.TestEnv;
import com.alvito.launcher.config.AppConfig;
import com.alvito.launcher.config.LauncherConstants;
import com.alvito.launcher.model.Account;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Play: the game-client stand-in starts with the account and counts against the cap. */
class GameLaunchServiceTest {

    @Test
    void launchStartsTheClientWithLoginAndPasswordUpToTheCap() throws Exception {
        Path gameDir = TestEnv.copy(Paths.get("stubs/game"), Files.createTempDirectory("game"));
        AppConfig config = new AppConfig();
        config.setGamePath(gameDir.toString());
        GameLaunchService service = new GameLaunchService(config);
        // The cap is a global constant, so it is restored in finally for the other tests.
        LauncherConstants.MAX_GAME_INSTANCES = 1;
        try {
            assertTrue(service.canLaunchGame());
            service.launch(new Account("hero1", "pass1"));
            Path log = gameDir.resolve("system/launches.log");
            long end = System.currentTimeMillis() + 10_000;
            while (!(Files.exists(log) && Files.readString(log).contains("hero1 pass1"))) {
                assertTrue(System.currentTimeMillis() < end, "game client did not start");
                Thread.sleep(50);
            }
            assertFalse(service.canLaunchGame());
        } finally {
            LauncherConstants.MAX_GAME_INSTANCES = LauncherConstants.DEFAULT_MAX_GAME_INSTANCES;
            // Destroys every child process of the test JVM so the game client does not outlive the
            // test.
            ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
        }
    }
}
