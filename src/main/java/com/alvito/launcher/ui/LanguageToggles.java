package com.alvito.launcher.ui;

import java.util.function.Consumer;

import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;

/**
 * Wires three language toggle buttons into one group, selects the button for
 * {@code current} (English for anything unrecognized) and reports each new
 * selection's language code to {@code onSwitch}.
 */
public final class LanguageToggles {

    private LanguageToggles() {}

    public static void wire(ToggleButton ru, ToggleButton uk, ToggleButton en,
                            String current, Consumer<String> onSwitch) {
        ToggleGroup group = new ToggleGroup();
        ru.setToggleGroup(group);
        uk.setToggleGroup(group);
        en.setToggleGroup(group);

        // A null current throws here, since switching on a null String fails.
        switch (current) {
            case "ru" -> ru.setSelected(true);
            case "uk" -> uk.setSelected(true);
            default -> en.setSelected(true);
        }

        // Registered after the initial selection, so wiring never calls onSwitch. Deselecting the
        // active button gives a null selection and reports nothing.
        group.selectedToggleProperty().addListener((obs, old, sel) -> {
            if (sel == ru) onSwitch.accept("ru");
            else if (sel == uk) onSwitch.accept("uk");
            else if (sel == en) onSwitch.accept("en");
        });
    }
}
