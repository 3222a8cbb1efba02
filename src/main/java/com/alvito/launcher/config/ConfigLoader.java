/*
 * Reads and writes AppConfig as JSON at the path ConfigPaths gives, going through JsonUtil for the
 * mapping. A first run with no file saves the defaults, so the file exists afterwards. save logs
 * and swallows any IOException, so callers never see a write failure.
 */
package com.alvito.launcher.config;

import com.alvito.launcher.util.JsonUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConfigLoader {
    private static final Logger log = LoggerFactory.getLogger(ConfigLoader.class);

    private ConfigLoader() {}

    /**
     * An IOException while reading, a syntax error included, returns the defaults without saving
     * them, so the existing file is not replaced at load time.
     */
    public static AppConfig load() {
        Path configFile = ConfigPaths.getConfigFile();
        // Only an absent file reaches the default-and-save branch; an existing but unreadable file
        // takes the catch path instead.
        if (Files.exists(configFile)) {
            try {
                String json = Files.readString(configFile);
                AppConfig config = JsonUtil.fromJson(json, AppConfig.class);
                log.info("Loaded config from {}", configFile);
                return config;
            } catch (IOException e) {
                log.error("Failed to load config from {}", configFile, e);
                return new AppConfig();
            }
        }

        log.info("No local config found, using defaults.");
        AppConfig defaults = new AppConfig();
        // save handles its own errors, so load still returns these defaults even if the write
        // fails.
        save(defaults);
        return defaults;
    }

    public static void save(AppConfig config) {
        try {
            Path configFile = ConfigPaths.getConfigFile();
            // Creates the base directory on first save. writeString then creates the file or
            // truncates an existing one before writing.
            Files.createDirectories(configFile.getParent());
            String json = JsonUtil.toJson(config);
            Files.writeString(configFile, json);
            log.info("Config saved to {}", configFile);
        } catch (IOException e) {
            log.error("Failed to save config", e);
        }
    }
}
