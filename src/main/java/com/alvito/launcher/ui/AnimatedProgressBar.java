package com.alvito.launcher.ui;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Pos;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.util.Duration;

/**
 * Progress bar whose fill width animates towards the target value.
 */
public class AnimatedProgressBar extends StackPane {

    private final Region track;
    private final Region bar;
    private final DoubleProperty progress = new SimpleDoubleProperty(0.0);

    private Timeline currentTimeline;

    public AnimatedProgressBar() {
        getStyleClass().add("animated-progress-bar");

        track = new Region();
        track.getStyleClass().add("progress-track");
        track.setMaxWidth(Double.MAX_VALUE);

        bar = new Region();
        bar.getStyleClass().add("progress-bar-fill");
        // This starting width is replaced by the binding below.
        bar.setMaxWidth(0);

        getChildren().addAll(track, bar);

        // Bind bar width to progress
        bar.maxWidthProperty().bind(widthProperty().multiply(progress));
        // The fill width is the control width times progress. For example, 400 px at 0.25 gives a
        // 100 px fill.
        bar.prefWidthProperty().bind(widthProperty().multiply(progress));

        // Align bar to the left
        StackPane.setAlignment(bar, Pos.CENTER_LEFT);
        // The track is left-aligned too, so both start at the same edge.
        StackPane.setAlignment(track, Pos.CENTER_LEFT);

        setPrefHeight(20);
        setMinHeight(20);
    }

    /**
     * Sets progress with animation (0.0 to 1.0).
     * Animates transitions smoothly.
     *
     * @param value progress value between 0 and 1
     */
    public void setProgress(double value) {
        // Out-of-range input is clamped, for example 1.5 becomes 1 and -0.2 becomes 0.
        double clamped = Math.max(0, Math.min(1, value));

        // Cancel previous animation
        if (currentTimeline != null) {
            // Stopping leaves progress at its mid-animation value, and the next timeline starts
            // from there.
            currentTimeline.stop();
        }

        // If new value is less than current, don't animate backwards
        if (clamped < progress.get()) {
            // Decreases jump immediately, and only increases animate over 300 ms.
            progress.set(clamped);
            return;
        }

        currentTimeline = new Timeline(
                new KeyFrame(Duration.millis(300),
                        new KeyValue(progress, clamped))
        );
        currentTimeline.play();
    }

    /**
     * Sets progress immediately without animation.
     */
    public void setProgressImmediate(double value) {
        double clamped = Math.max(0, Math.min(1, value));
        if (currentTimeline != null) {
            currentTimeline.stop();
            currentTimeline = null;
        }
        progress.set(clamped);
    }

    /**
     * Gets current progress.
     */
    public double getProgress() {
        return progress.get();
    }

    /**
     * Property for binding.
     */
    public DoubleProperty progressProperty() {
        // Setting this property directly skips clamping and animation.
        return progress;
    }
}
