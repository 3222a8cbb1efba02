package com.alvito.launcher;

import com.alvito.launcher.config.ConfigPaths;
import com.alvito.launcher.config.LauncherConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;

public class Main {
    public static void main(String[] args) {
        // Turn off all java.util.logging output
        Logger.getLogger("").setLevel(Level.OFF);
        // Read by logback.xml, so it must be set before the first SLF4J logger is created.
        System.setProperty("launcher.logDir", ConfigPaths.getLogDir().toString());
        LauncherConstants.API_BASE_URL = System.getProperty("launcher.apiBaseUrl", LauncherConstants.API_BASE_URL);
        LauncherConstants.WEB_BASE_URL = System.getProperty("launcher.webBaseUrl", LauncherConstants.WEB_BASE_URL);
        LauncherConstants.SERVER_STATUS_URL = System.getProperty("launcher.serverStatusUrl", LauncherConstants.SERVER_STATUS_URL);
        // Logging is silenced before launch, so JavaFX's java.util.logging output is off from the
        // start.
        Application.launch(App.class, args);
    }
}
