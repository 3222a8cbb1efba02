/*
 * Runs the JavaFX application lifecycle. init sets the Windows taskbar identity through a JNA
 * call, registers what to do when another launch asks this one to come forward, takes the
 * single-instance lock, and then loads config and the UI locale. start either restores a saved
 * session or blocks on a modal login dialog before it builds the main window on the primary stage.
 * returnToLogin shuts down the current main controller, hides the stage, shows the dialog again
 * and rebuilds the same stage. The primaryStage and mainController fields carry that state between
 * calls, and stop releases the lock.
 */
package com.alvito.launcher;

import com.alvito.launcher.config.AppConfig;
import com.alvito.launcher.config.ConfigLoader;
import com.alvito.launcher.i18n.I18n;
import com.alvito.launcher.service.auth.AuthService;
import com.alvito.launcher.service.system.SingleInstanceGuard;
import com.alvito.launcher.ui.LoginDialogController;
import com.alvito.launcher.ui.MainController;
import com.alvito.launcher.ui.StageManager;
import com.sun.jna.Function;
import com.sun.jna.WString;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class App extends Application {

    private static final Logger log = LoggerFactory.getLogger(App.class);

    /**
     * Set in init, so getInstance returns null until JavaFX has created the application object.
     */
    private static App instance;
    private Stage primaryStage;
    private AppConfig appConfig;
    private MainController mainController;

    public static App getInstance() {
        return instance;
    }

    public Stage getPrimaryStage() {
        return primaryStage;
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    @Override
    public void init() throws Exception {
        instance = this;
        log.info("Odium World Launcher starting...");

        // Set Application User Model ID for Windows taskbar grouping
        try {
            // The lookup and call go through JNA. Any Throwable, such as a missing Shell32 library
            // off Windows, is only logged at debug level, and startup continues.
            Function fn = Function.getFunction("Shell32", "SetCurrentProcessExplicitAppUserModelID");
            fn.invoke(void.class, new Object[]{new WString("Odium World Launcher")});
        } catch (Throwable e) {
            log.debug("Failed to set AppUserModelID: {}", e.getMessage());
        }

        // Single instance check
        SingleInstanceGuard.setOnActivateCallback(() -> {
            // Wrapped in Platform.runLater so the stage is touched on the FX application thread,
            // whatever thread the guard calls it from. Nothing happens while primaryStage is still
            // null.
            Platform.runLater(() -> {
                if (primaryStage != null) {
                    primaryStage.show();
                    // Turning always-on-top on and then off again pulls the window in front of
                    // other windows without leaving it pinned there.
                    primaryStage.setAlwaysOnTop(true);
                    primaryStage.toFront();
                    primaryStage.requestFocus();
                    primaryStage.setAlwaysOnTop(false);
                }
            });
        });

        // If another process holds the lock, exit is requested and the config and locale steps
        // below are skipped.
        if (!SingleInstanceGuard.tryAcquire()) {
            log.warn("Another instance is already running. Exiting.");
            Platform.exit();
            return;
        }

        // Load config
        appConfig = ConfigLoader.load();

        // Initialize i18n
        I18n.setLocale(appConfig.getLanguage());
    }

    @Override
    public void start(Stage stage) throws Exception {
        this.primaryStage = stage;

        AuthService authService = AuthService.getInstance();
        // A true result from loadSession skips the login dialog entirely.
        boolean isLoggedIn = authService.loadSession();

        if (!isLoggedIn) {
            if (!showLoginDialog()) {
                log.info("Login cancelled, exiting.");
                Platform.exit();
                return;
            }
        }

        showMainWindow(stage);
    }

    private boolean showLoginDialog() throws Exception {
        return showLoginDialog(null);
    }

    private boolean showLoginDialog(String message) throws Exception {
        // A new stage is built on every call. APPLICATION_MODAL blocks input to the application's
        // other windows, and the transparent style plus transparent scene fill leave all visible
        // drawing to the FXML root.
        Stage loginStage = new Stage();
        loginStage.initStyle(StageStyle.TRANSPARENT);
        loginStage.initModality(Modality.APPLICATION_MODAL);

        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/login_dialog.fxml"), I18n.getBundle());
        Parent loginRoot = loader.load();
        LoginDialogController controller = loader.getController();

        if (message != null && !message.isEmpty()) {
            controller.setInitialMessage(message);
        }

        Scene scene = new Scene(loginRoot);
        scene.setFill(Color.TRANSPARENT);
        scene.getStylesheets().add(getClass().getResource("/css/dark-theme.css").toExternalForm());

        loginStage.setScene(scene);
        loginStage.setTitle("Login - Odium World");
        loginStage.getIcons().add(new Image(getClass().getResource("/images/small-icon.png").toExternalForm()));
        StageManager.install(loginStage, loginRoot);

        // Blocks until the dialog closes. The result is then read from the controller, so closing
        // the dialog without a successful login returns false.
        loginStage.showAndWait();
        return controller.isLoginSuccessful();
    }

    private void showMainWindow(Stage stage) throws Exception {
        // JavaFX allows initStyle only before a stage is first shown. On the first call the
        // primary stage is DECORATED and becomes TRANSPARENT. On the rebuild from returnToLogin
        // the stage is already TRANSPARENT, so the call is skipped.
        if (stage.getStyle() == StageStyle.DECORATED) {
            stage.initStyle(StageStyle.TRANSPARENT);
        }

        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/main.fxml"), I18n.getBundle());
        Parent root = loader.load();
        mainController = loader.getController();

        // The window opens at 1100x680 and can shrink to no less than 800x520.
        Scene scene = new Scene(root, 1100, 680);
        scene.setFill(Color.TRANSPARENT);
        scene.getStylesheets().add(getClass().getResource("/css/dark-theme.css").toExternalForm());

        stage.setScene(scene);
        stage.setTitle("Odium World Launcher");
        // setAll rather than add, so rebuilding the same stage does not pile up duplicate icons.
        stage.getIcons().setAll(new Image(getClass().getResource("/images/small-icon.png").toExternalForm()));
        stage.setMinWidth(800);
        stage.setMinHeight(520);
        StageManager.install(stage, root);
        stage.show();
        stage.setAlwaysOnTop(true);
        stage.toFront();
        stage.requestFocus();
        stage.setAlwaysOnTop(false);

        log.info("Odium World Launcher started successfully.");
    }

    public void returnToLogin() {
        returnToLogin(null);
    }

    /**
     * A non-empty message is passed to the login dialog through setInitialMessage.
     */
    public void returnToLogin(String message) {
        try {
            // The main window is hidden, not closed, and the same stage is rebuilt with a freshly
            // loaded main.fxml. The old window's monitor and executors are stopped first.
            if (mainController != null) {
                mainController.shutdown();
            }
            primaryStage.hide();
            if (!showLoginDialog(message)) {
                log.info("Login cancelled after logout, exiting.");
                Platform.exit();
                return;
            }
            showMainWindow(primaryStage);
        } catch (Exception e) {
            // Any failure while rebuilding, such as an FXML load error, ends the application
            // rather than leaving it with no window.
            log.error("Failed to return to login", e);
            Platform.exit();
        }
    }

    @Override
    public void stop() throws Exception {
        log.info("Odium World Launcher shutting down...");
        // Releasing the lock lets a later launch acquire it.
        SingleInstanceGuard.release();
    }
}
