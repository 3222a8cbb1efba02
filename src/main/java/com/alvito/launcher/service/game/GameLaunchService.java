package com.alvito.launcher.service.game;

import com.alvito.launcher.config.AppConfig;
import com.alvito.launcher.config.LauncherConstants;
import com.alvito.launcher.model.Account;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the game client and counts the running copies against MAX_GAME_INSTANCES.
 */
public class GameLaunchService {

    private static final Logger log = LoggerFactory.getLogger(GameLaunchService.class);

    private final AppConfig config;

    public GameLaunchService(AppConfig config) {
        this.config = config;
    }

    /**
     * True while fewer than MAX_GAME_INSTANCES processes name the game executable's file in their
     * command line (or, where that is not readable, as Windows, in their command).
     */
    public boolean canLaunchGame() {
        String exeName = Paths.get(LauncherConstants.GAME_EXECUTABLE).getFileName().toString().toLowerCase();
        long running = ProcessHandle.allProcesses()
                .filter(p -> p.info().commandLine().or(() -> p.info().command())
                        .map(c -> c.toLowerCase().contains(exeName)).orElse(false))
                .count();
        return running < LauncherConstants.MAX_GAME_INSTANCES;
    }

    /**
     * Starts {@code <gamePath>/<GAME_EXECUTABLE>} in its own folder with the account's login and
     * password as arguments.
     */
    public void launch(Account account) {
        Path exe = Paths.get(config.getGamePath()).resolve(LauncherConstants.GAME_EXECUTABLE).toAbsolutePath();
        try {
            new ProcessBuilder(exe.toString(), account.getLogin(), account.getPassword())
                    .directory(exe.getParent().toFile())
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            log.info("Game started: {}", exe);
        } catch (IOException e) {
            log.error("Failed to start the game: {}", exe, e);
        }
    }
}
