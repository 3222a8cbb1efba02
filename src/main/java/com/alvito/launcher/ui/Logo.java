package com.alvito.launcher.ui;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.TranslateTransition;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Общая работа с логотипом: загрузка изображения с
 * текстовым fallback'ом и плавающая анимация.
 */
public final class Logo {

    private static final Logger log = LoggerFactory.getLogger(Logo.class);

    private Logo() {}

    /**
     * Показывает логотип в целевом {@code image}. Текстовая надпись нужна как
     * fallback, если картинка не загрузилась, и скрывается, когда картинка
     * загружена.
     */
    public static void show(ImageView image, Node textMain, Node textSub) {
        try {
            Image logo = new Image(Logo.class.getResource("/images/logo.png").toExternalForm());
            // On a decode error the FXML state is left as is, so the text labels remain the
            // visible logo.
            if (logo.isError()) return;
            image.setImage(logo);
            image.setVisible(true);
            image.setManaged(true);
            textMain.setVisible(false);
            textMain.setManaged(false);
            textSub.setVisible(false);
            textSub.setManaged(false);
        } catch (Exception e) {
            log.warn("Logo load failed, using text fallback: {}", e.getMessage());
        }
    }

    /** Бесконечно покачивает узел по вертикали. */
    public static void floatForever(Node logoArea) {
        // From -5 to +5 over 3 s with auto-reverse: 10 px of travel and a 6 s full up-and-down
        // cycle.
        TranslateTransition float_ = new TranslateTransition(Duration.seconds(3), logoArea);
        float_.setFromY(-5);
        float_.setToY(5);
        float_.setAutoReverse(true);
        float_.setCycleCount(Animation.INDEFINITE);
        float_.setInterpolator(Interpolator.EASE_BOTH);
        float_.play();
    }
}
