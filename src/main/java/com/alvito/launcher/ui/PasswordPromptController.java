/*
 * Asks for a password and returns it only after the server has confirmed it for the given login.
 * The caller sets the title and login, shows the dialog, and once it closes reads getPassword,
 * which is null unless verification succeeded. onOkClicked runs the server check on a new thread,
 * and every change to the controls is posted back through Platform.runLater so that the controls
 * are touched only on the JavaFX application thread.
 */
package com.alvito.launcher.ui;

import com.alvito.launcher.exception.ApiException;
import com.alvito.launcher.exception.SessionExpiredException;
import com.alvito.launcher.i18n.I18n;
import com.alvito.launcher.service.auth.AccountService;
import com.alvito.launcher.service.auth.AuthService;
import com.alvito.launcher.util.ErrorUtil;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Контроллер диалога запроса пароля
 * <p>
 * Проверяет пароль через API сервера
 */
public class PasswordPromptController {

    private static final Logger log = LoggerFactory.getLogger(PasswordPromptController.class);

    @FXML private VBox dialogRoot;
    @FXML private Label titleLabel;
    @FXML private PasswordField passwordField;
    @FXML private Label errorLabel;

    private final AccountService accountService = new AccountService();

    /**
     * Sent as-is to verifyPassword, so setLogin has to be called before the user can press OK.
     */
    private String login;
    /**
     * Set only on the success path of onOkClicked; cancelling or a session expiry leaves it null.
     */
    private String password = null;

    /**
     * Устанавливает заголовок диалога
     *
     * @param title текст заголовка
     */
    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    /**
     * Устанавливает логин пользователя
     */
    public void setLogin(String login) {
        this.login = login;
    }

    /**
     * @return введённый пароль или null если отменено
     */
    public String getPassword() {
        return password;
    }

    /**
     * Обработчик кнопки "OK"
     * <p>
     * Проверяет пароль через API и при успехе закрывает диалог.
     */
    @FXML
    private void onOkClicked() {
        String pwd = passwordField.getText();
        // An empty field is ignored silently: no request is sent and no error is shown.
        if (pwd == null || pwd.isEmpty()) {
            return;
        }

        // The field stays locked until a result arrives. Each path below unlocks it, except the
        // session-expired path, which closes the dialog instead.
        setLoading(true);
        hideError();

        new Thread(() -> {
            // Assigned exactly once inside the try, because every catch returns, so the lambda
            // below can capture it as effectively final.
            boolean valid;
            try {
                valid = accountService.verifyPassword(login, pwd);
            } catch (SessionExpiredException e) {
                log.warn("Session expired while verifying password");
                // The close is queued to the UI thread while forceLogout runs right away on this
                // worker thread; the caller then sees a null password.
                Platform.runLater(this::closeDialog);
                AuthService.getInstance().forceLogout();
                return;
            } catch (ApiException e) {
                log.error("Password verification failed: code={}, message={}", e.getCode(), e.getMessage());
                // The message is localized on the worker thread and only the finished text is
                // handed to the UI thread.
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

            Platform.runLater(() -> {
                setLoading(false);

                if (valid) {
                    password = pwd;
                    closeDialog();
                } else {
                    // A wrong password keeps the dialog open with the field unlocked, so the user
                    // can try again.
                    showError(I18n.get("error.invalid_password"));
                }
            });
        }).start();
    }

    /**
     * Обработчик кнопки "Отмена"
     * <p>
     * Закрывает диалог без сохранения пароля.
     */
    @FXML
    private void onCancelClicked() {
        password = null;
        closeDialog();
    }

    /**
     * Переключает состояние загрузки
     *
     * @param loading true чтобы заблокировать поле ввода
     */
    private void setLoading(boolean loading) {
        passwordField.setDisable(loading);
    }

    /**
     * Показывает сообщение об ошибке
     */
    private void showError(String message) {
        errorLabel.setText(message);
        errorLabel.setVisible(true);
        errorLabel.setManaged(true);
        // Shrinks or grows the window to fit the label; this needs the dialog to be already shown
        // in a scene.
        dialogRoot.getScene().getWindow().sizeToScene();
    }

    /**
     * Скрывает сообщение об ошибке
     */
    private void hideError() {
        // Only visibility changes; the old text stays and the window is not resized.
        errorLabel.setVisible(false);
        errorLabel.setManaged(false);
    }

    /**
     * Закрывает диалог
     */
    private void closeDialog() {
        Stage stage = (Stage) dialogRoot.getScene().getWindow();
        stage.close();
    }
}
