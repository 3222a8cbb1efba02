/*
 * Backs the add-account dialog. On OK it checks the entered login and password with the server on
 * a background thread and, if they are accepted, appends a new Account to the saved account list
 * and closes the window. The worker thread reports back only through Platform.runLater, so all
 * field and control changes happen on the JavaFX thread. The caller opens the dialog, waits for it
 * to close and then reads getAddedAccount, which is null after a cancel, a failure or an expired
 * session.
 */
package com.alvito.launcher.ui;

import com.alvito.launcher.exception.ApiException;
import com.alvito.launcher.exception.SessionExpiredException;
import com.alvito.launcher.i18n.I18n;
import com.alvito.launcher.model.Account;
import com.alvito.launcher.service.auth.AccountService;
import com.alvito.launcher.service.auth.AuthService;
import com.alvito.launcher.util.ErrorUtil;

import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Add Account Dialog Controller: verify password via API, save to account file on success.
 */
public class AddAccountDialogController {

    private static final Logger log = LoggerFactory.getLogger(AddAccountDialogController.class);

    @FXML private VBox dialogRoot;
    @FXML private TextField loginField;
    @FXML private PasswordField passwordField;
    @FXML private Label errorLabel;
    @FXML private Button okButton;

    private final AccountService accountService = new AccountService();
    private Account addedAccount = null;
    /**
     * Set by Cancel and read by the success handler, so a verification that finishes after a
     * cancel does not save an account.
     */
    private boolean cancelled = false;

    /**
     * Returns the newly added account (called after dialog closes).
     */
    public Account getAddedAccount() {
        return addedAccount;
    }

    @FXML
    private void onOkClicked() {
        // The login is trimmed but the password is used exactly as typed, so spaces around a
        // password are kept.
        String login = loginField.getText().trim();
        String password = passwordField.getText();

        if (login.isEmpty() || password.isEmpty()) {
            showError(I18n.get("error.empty_fields"));
            return;
        }

        setLoading(true);
        hideError();

        // A plain thread keeps the network call off the JavaFX thread; the controls stay disabled
        // until a result comes back through runLater.
        new Thread(() -> {
            boolean valid;
            try {
                valid = accountService.verifyPassword(login, password);
            } catch (SessionExpiredException e) {
                log.warn("Session expired while verifying password");
                // The close is queued for the FX thread, while forceLogout runs right away on this
                // worker thread.
                Platform.runLater(this::closeDialog);
                AuthService.getInstance().forceLogout();
                return;
            } catch (ApiException e) {
                log.error("Password verification failed: code={}, message={}", e.getCode(), e.getMessage());
                // The server's error code and message are mapped to localized text before the
                // handoff to the FX thread.
                String errorMsg = ErrorUtil.getLocalizedError(e.getCode(), e.getMessage());
                Platform.runLater(() -> {
                    setLoading(false);
                    showError(errorMsg);
                });
                return;
            } catch (Exception e) {
                log.error("Password verification failed", e);
                Platform.runLater(() -> {
                    setLoading(false);
                    showError(I18n.get("error.server"));
                });
                return;
            }

            // On success the account list is reloaded, appended and saved on the FX thread before
            // the dialog closes, unless the user cancelled while the check was running.
            Platform.runLater(() -> {
                if (cancelled) return;
                setLoading(false);
                if (valid) {
                    addedAccount = new Account(login, password);
                    // The current list is fetched from accountService and saved back with the new
                    // account appended; nothing here checks for an existing entry with the same
                    // login.
                    List<Account> accounts = accountService.loadAccounts();
                    accounts.add(addedAccount);
                    accountService.saveAccounts(accounts);
                    log.info("Account added: {}", login);
                    closeDialog();
                } else {
                    showError(I18n.get("error.invalid_password"));
                }
            });
        }).start();
    }

    @FXML
    private void onCancelClicked() {
        cancelled = true;
        // Clearing addedAccount makes getAddedAccount return null after a cancel.
        addedAccount = null;
        closeDialog();
    }

    private void setLoading(boolean loading) {
        // OK is disabled too, so a second click cannot start a second verification.
        okButton.setDisable(loading);
        loginField.setDisable(loading);
        passwordField.setDisable(loading);
    }

    private void showError(String message) {
        errorLabel.setText(message);
        errorLabel.setVisible(true);
        // Setting managed to true gives the label layout space again, and sizeToScene resizes the
        // window to fit the message; hideError removes the space but does not resize the window.
        errorLabel.setManaged(true);
        dialogRoot.getScene().getWindow().sizeToScene();
    }

    private void hideError() {
        errorLabel.setVisible(false);
        errorLabel.setManaged(false);
    }

    private void closeDialog() {
        ((Stage) dialogRoot.getScene().getWindow()).close();
    }
}
