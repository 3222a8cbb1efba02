/*
 * A button with a red drop-shadow glow. On hover the shadow radius animates from its current value
 * to 12 over 200 ms, and when the pointer leaves it animates back to 0; pressing widens the
 * spread. The button also toggles a "glow" CSS pseudo-class so stylesheets can follow the hover
 * state.
 */
package com.alvito.launcher.ui;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.css.PseudoClass;
import javafx.scene.control.Button;
import javafx.scene.effect.DropShadow;
import javafx.scene.paint.Color;
import javafx.util.Duration;

public class GlowButton extends Button {

    private static final PseudoClass GLOW_PSEUDO_CLASS = PseudoClass.getPseudoClass("glow");

    private final DropShadow glowEffect = new DropShadow();

    public GlowButton() {
        this("");
    }

    public GlowButton(String text) {
        super(text);

        glowEffect.setColor(Color.web("#c0392b"));
        // The effect is not attached until the first mouse event, and a radius of 0 keeps it
        // invisible until a hover starts.
        glowEffect.setRadius(0);
        glowEffect.setSpread(0.2);

        setOnMouseEntered(e -> animateGlow(12));
        setOnMouseExited(e -> animateGlow(0));

        // Press and release switch the spread between 0.6 and 0.2 at once, without touching the
        // radius animation.
        setOnMousePressed(e -> {
            glowEffect.setSpread(0.6);
            setEffect(glowEffect);
        });
        setOnMouseReleased(e -> {
            glowEffect.setSpread(0.2);
            setEffect(glowEffect);
        });
    }

    private void animateGlow(double targetRadius) {
        Timeline timeline = new Timeline(
                new KeyFrame(Duration.millis(200),
                        new KeyValue(glowEffect.radiusProperty(), targetRadius))
        );
        setEffect(glowEffect);
        // The pseudo-class changes when the animation starts, not when it ends, so CSS reacts at
        // once on enter and exit.
        pseudoClassStateChanged(GLOW_PSEUDO_CLASS, targetRadius > 0);
        timeline.play();
    }
}
