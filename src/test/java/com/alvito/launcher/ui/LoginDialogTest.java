/*
 * Loads a fresh login dialog before each test and drives it through the FXML namespace: local
 * validation errors, the two-factor step, server and connection errors, cancelling the browser
 * sign-in, and switching language. Server answers come back on other threads, so those checks wait
 * for the error label instead of reading it at once. One test points
 * LauncherConstants.API_BASE_URL at a closed port and restores it in a finally block.
 */
package com.alvito.launcher.ui;

import com.alvito.launcher.App;
import com.alvito.launcher.TestEnv;
import com.alvito.launcher.config.ConfigLoader;
import com.alvito.launcher.config.LauncherConstants;
import com.alvito.launcher.i18n.I18n;

import java.net.ServerSocket;
import java.util.Locale;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.alvito.launcher.TestEnv.await;
import static com.alvito.launcher.TestEnv.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The login dialog from its FXML, as App shows it: sign-in, its error texts and the language. */
class LoginDialogTest {

    /**
     * Filled in by openDialog for each test.
     */
    private LoginDialogController controller;
    private Map<String, Object> ids;
    private Stage stage;

    @BeforeAll
    static void start() throws Exception {
        TestEnv.start();
    }

    @BeforeEach
    void openDialog() throws Exception {
        // Marked before loading, so the controller already sees the login tour as done.
        App.getInstance().getAppConfig().setTourLoginCompleted(true);
        fx(() -> {
            FXMLLoader loader = new FXMLLoader(App.class.getResource("/fxml/login_dialog.fxml"), I18n.getBundle());
            Parent root = loader.load();
            controller = loader.getController();
            // Maps each fx:id to its node, so tests reach controls without scene lookups.
            ids = loader.getNamespace();
            stage = new Stage();
            stage.setScene(new Scene(root));
            stage.show();
            return null;
        });
    }

    /**
     * Returns the error text read in the same UI-thread step as the click, so it sees only checks
     * made before any request is sent; server replies need awaitError.
     */
    private String submit(String email, String password) throws Exception {
        return fx(() -> {
            ((TextField) ids.get("emailField")).setText(email);
            ((TextField) ids.get("passwordField")).setText(password);
            ((Button) ids.get("loginButton")).fire();
            return ((Label) ids.get("errorLabel")).getText();
        });
    }

    private void enterCode(String code) throws Exception {
        fx(() -> {
            ((TextField) ids.get("twoFactorField")).setText(code);
            ((Button) ids.get("loginButton")).fire();
            return null;
        });
    }

    private void awaitError(String text) throws Exception {
        await(() -> text.equals(((Label) ids.get("errorLabel")).getText()));
    }

    @Test
    void signInRejectsBadInputThenAsksFor2faShowsTheServerMessageAndSucceeds() throws Exception {
        // Empty fields are caught before the e-mail format is checked, both without contacting the
        // server.
        assertEquals(I18n.get("login.error.empty_fields"), submit("", "x"));
        assertEquals(I18n.get("login.error.email_invalid"), submit("not-an-email", "x"));

        // The backend answers 2FA_REQUIRED when the account has a code and none was sent, and the
        // dialog then reveals the code field.
        submit("guarded@example.com", "secret123");
        awaitError(I18n.get("login.error.2fa_enter"));
        assertTrue(((TextField) ids.get("twoFactorField")).isVisible());

        enterCode("000000");
        // The server's message for a wrong code is shown as sent, not as a translated key.
        awaitError("Wrong two-factor code");
        enterCode("123456");
        // Success both sets the flag and closes the stage.
        await(() -> controller.isLoginSuccessful() && !stage.isShowing());
    }

    @Test
    void serverAndNetworkErrorsShowTheirTexts() throws Exception {
        // A wrong password gives 401, shown as invalid credentials; an unverified account gives
        // 403, shown as not verified.
        submit("player@example.com", "wrong");
        awaitError(I18n.get("login.error.invalid_credentials"));
        submit("newbie@example.com", "secret123");
        awaitError(I18n.get("error.account_not_verified"));

        String api = LauncherConstants.API_BASE_URL;
        // Port 0 takes a free port that is released when the try block ends, so nothing listens on
        // it and the sign-in request fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            LauncherConstants.API_BASE_URL = "http://127.0.0.1:" + closed.getLocalPort();
        }
        try {
            submit("player@example.com", "secret123");
            awaitError(I18n.get("error.connect"));
        } finally {
            // Restored so later tests reach the backend again.
            LauncherConstants.API_BASE_URL = api;
        }
    }

    @Test
    void browserSignInPressedAgainWhileStartingIsCancelled() throws Exception {
        // The second press, before the device code has come back, cancels the flow.
        Button browser = (Button) ids.get("browserLoginButton");
        // Both clicks run in one UI-thread step, so the second arrives before the device-code
        // request can return.
        fx(() -> {
            browser.fire();
            browser.fire();
            return null;
        });
        Thread.sleep(1000); // the device code has been answered by now
        // The idle button label and the hidden status label show that no flow is left pending once
        // the code has come back.
        assertEquals(I18n.get("login.browser"), fx(browser::getText));
        assertFalse(fx(((Label) ids.get("statusLabel"))::isVisible));
    }

    @Test
    void languageToggleSwitchesTextsAndIsSaved() throws Exception {
        // A listener on the locale already reads the new language's texts.
        String[] seen = {null};
        // The listener reads a text at change time, so seen[0] matching the title shows the bundle
        // is switched before listeners run.
        ChangeListener<Locale> listener = (obs, old, now) -> seen[0] = I18n.get("login.title");
        I18n.localeProperty().addListener(listener);
        try {
            // Each row holds the toggle's fx:id, the language code expected in the saved config
            // and the expected login title.
            for (String[] lang : new String[][] {{"langUaBtn", "uk", "Вхід"}, {"langEnBtn", "en", "Sign in"},
                    {"langRuBtn", "ru", "Вход"}}) {
                String title = fx(() -> {
                    ((ToggleButton) ids.get(lang[0])).fire();
                    return ((Label) ids.get("titleLabel")).getText();
                });
                assertEquals(lang[2], title);
                assertEquals(lang[2], seen[0]);
                // ConfigLoader.load reads the config again, so this checks that the choice was
                // saved, not only applied.
                assertEquals(lang[1], ConfigLoader.load().getLanguage());
            }
        } finally {
            I18n.localeProperty().removeListener(listener);
            fx(() -> {
                stage.close();
                return null;
            });
        }
    }
}
