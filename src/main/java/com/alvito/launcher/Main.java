package com.alvito.launcher;

import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;

public class Main {
    public static void main(String[] args) {
        // Turn off all java.util.logging output
        Logger.getLogger("").setLevel(Level.OFF);
        // Logging is silenced before launch, so JavaFX's java.util.logging output is off from the
        // start.
        Application.launch(App.class, args);
    }
}
