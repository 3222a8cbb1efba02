package com.alvito.launcher.ui;

import com.alvito.launcher.App;
import com.alvito.launcher.config.ConfigLoader;
import com.alvito.launcher.exception.AuthException;
import com.alvito.launcher.i18n.I18n;
import com.alvito.launcher.service.auth.AuthService;
import com.alvito.launcher.util.ErrorUtil;

import java.awt.Desktop;
import java.net.URI;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Контроллер диалога входа
 * <p>
 * Поддерживает два режима входа:
 * <ul>
 *   <li>Обычный вход (email + пароль)</li>
 *   <li>Вход через браузер (OAuth Device Flow)</li>
 * </ul>
 */
public class LoginDialogController {

    private static final Logger log = LoggerFactory.getLogger(LoginDialogController.class);

    // === УПРАВЛЕНИЕ ТУРОМ ===
    @FXML private StackPane tourRoot;

    @FXML private VBox dialogRoot;

    @FXML private VBox logoArea;

    // Логотип (изображение или текст-fallback)
    @FXML private ImageView logoImage;
    @FXML private Label logoTextMain;
    @FXML private Label logoTextSub;

    @FXML private TextField emailField;
    @FXML private PasswordField passwordField;
    @FXML private TextField twoFactorField;
    @FXML private Label errorLabel;
    @FXML private Button loginButton;
    @FXML private Button exitButton;
    @FXML private Button browserLoginButton;
    @FXML private ProgressIndicator loadingIndicator;
    @FXML private Label statusLabel;
    @FXML private Label titleLabel;

    // === ПЕРЕКЛЮЧАТЕЛИ ЯЗЫКОВ ===
    @FXML private ToggleButton langRuBtn;
    @FXML private ToggleButton langUaBtn;
    @FXML private ToggleButton langEnBtn;

    /**
     * Set only on the FX thread, just before the dialog closes, for the caller to read afterwards.
     */
    private boolean loginSuccessful = false;
    private boolean twoFactorRequired = false;
    /**
     * The flag of the current browser flow; each flow gets its own, so an old worker can neither
     * keep polling for nor clear the flag of a newer one.
     */
    private AtomicBoolean pollingActive = new AtomicBoolean(false);

    /**
     * Инициализация контроллера
     */
    @FXML
    public void initialize() {

        // СТИЛЬ
        // Скругление углов корневого контейнера диалога
        Rectangle clip = new Rectangle();
        // An arc of 24 is the corner diameter, giving a 12 px radius. Binding the size keeps the
        // clip matching tourRoot when it resizes.
        clip.setArcWidth(24);
        clip.setArcHeight(24);
        clip.widthProperty().bind(tourRoot.widthProperty());
        clip.heightProperty().bind(tourRoot.heightProperty());
        tourRoot.setClip(clip);


        // Загружаем логотип или оставляем текстовый fallback
        Logo.show(logoImage, logoTextMain, logoTextSub);
        // Скрываем поле ошибки
        errorLabel.setText("");
        // Hiding without unmanaging would still reserve layout space for the empty label.
        errorLabel.setVisible(false);
        errorLabel.setManaged(false);

        // Плавающая анимация логотипа
        Logo.floatForever(logoArea);


        // Обработка Enter в полях пароля
        passwordField.setOnAction(e -> onLoginClicked());
        twoFactorField.setOnAction(e -> onLoginClicked());

        // ПЕРЕКЛЮЧЕНИЕ ЯЗЫКА
        // Настройка переключателей языка
        var config = App.getInstance().getAppConfig();
        LanguageToggles.wire(langRuBtn, langUaBtn, langEnBtn,
                config.getLanguage(), this::switchLanguage);

        // ТУР ПРИ ПЕРВОМ ЗАПУСКЕ
        // Тур - показываем тур при первом запуске
        if (!config.isTourLoginCompleted()) {
            // runLater postpones the tour until initialize and the current FX task have finished.
            Platform.runLater(() -> {
                GuidedTour tour = new GuidedTour(tourRoot,
                        List.of(
                                new GuidedTour.TourStep(emailField.getParent(),
                                        "tour.login.credentials", GuidedTour.Position.BOTTOM),
                                new GuidedTour.TourStep(loginButton,
                                        "tour.login.login_button", GuidedTour.Position.TOP),
                                new GuidedTour.TourStep(browserLoginButton,
                                        "tour.login.browser", GuidedTour.Position.TOP),
                                new GuidedTour.TourStep(langRuBtn.getParent(),
                                        "tour.login.language", GuidedTour.Position.TOP)
                        )
                );
                // The flag is saved only from the completion callback. Otherwise the tour is shown
                // again on the next launch.
                tour.setOnComplete(() -> {
                    config.setTourLoginCompleted(true);
                    ConfigLoader.save(config);
                });
                tour.start();
            });
        }
    }

    /**
     * Обработчик кнопки "Войти"
     * <p>
     * Валидирует поля ввода, отправляет запрос на вход.
     * Обрабатывает требование 2FA.
     */
    @FXML
    private void onLoginClicked() {
        // Email and code are trimmed, but the password is not, so leading or trailing spaces count
        // as part of it.
        String email = emailField.getText().trim();
        String password = passwordField.getText();
        String twoFactorCode = twoFactorField.getText().trim();

        // Валидация
        if (email.isEmpty() || password.isEmpty()) {
            showError(I18n.get("login.error.empty_fields"));
            return;
        }

        // Максимальная длина 64 символа
        if (email.length() > 64) {
            showError(I18n.get("login.error.email_invalid"));
            return;
        }

        // Валидация email формата
        if (!isValidEmail(email)) {
            showError(I18n.get("login.error.email_invalid"));
            return;
        }

        // Валидация пароля - та же ошибка, что и при неверных данных
        if (password.length() > 64) {
            showError(I18n.get("login.error.invalid_credentials"));
            return;
        }

        // Валидация 2FA кода (если требуется)
        if (twoFactorRequired) {
            if (twoFactorCode.isEmpty()) {
                showError(I18n.get("login.error.2fa_required"));
                return;
            }
            // Exactly six digits 0-9; "12345", "1234567" and "12 345" are rejected.
            if (!twoFactorCode.matches("^\\d{6}$")) {
                showError(I18n.get("login.error.2fa_invalid"));
                return;
            }
        }

        // === ОТПРАВКА ЗАПРОСА ===
        setLoading(true);
        showError("");

        // The request runs off the FX thread so the dialog stays responsive. Every UI change from
        // this thread goes back through Platform.runLater, and the inputs were read into locals
        // before the thread starts.
        new Thread(() -> {
            try {
                // The code is sent only after an earlier attempt reported that 2FA is required.
                // Until then null is passed, even if the field holds text.
                AuthService.getInstance().login(email, password,
                        twoFactorRequired ? twoFactorCode : null);
                Platform.runLater(() -> {
                    loginSuccessful = true;
                    closeDialog();
                });
            } catch (AuthException e) {
                Platform.runLater(() -> {
                    setLoading(false);
                    // Проверяем нужно ли 2FA
                    if (e.is2FARequired()) {
                        // Nothing in this class clears this flag, so from here on every attempt
                        // must carry a six-digit code.
                        twoFactorRequired = true;
                        twoFactorField.setVisible(true);
                        twoFactorField.setManaged(true);
                        twoFactorField.requestFocus();
                        showError(I18n.get("login.error.2fa_enter"));
                        resizeDialogToFit();
                    } else {
                        showError(getLocalizedError(e));
                    }
                });
            } catch (Exception e) {
                log.error("Login failed", e);
                Platform.runLater(() -> {
                    setLoading(false);
                    showError(I18n.get("login.error.server"));
                });
            }
        }).start();
    }

    /**
     * Обработчик кнопки "Войти через браузер"
     * <p>
     * Инициирует OAuth Device Flow:
     * <ol>
     *   <li>Получает device_code от сервера</li>
     *   <li>Открывает браузер с URL авторизации</li>
     *   <li>Начинает опрос статуса авторизации</li>
     *   <li>При успехе завершает вход</li>
     * </ol>
     */
    @FXML
    private void onBrowserLoginClicked() {
        // While polling, the same button acts as cancel; setBrowserLoginMode gives it the cancel
        // text.
        if (pollingActive.get()) {
            // Отмена опроса
            cancelPolling();
            return;
        }

        // The flag is set before the worker starts, so a click while the device code is still
        // being requested already cancels this flow.
        AtomicBoolean active = new AtomicBoolean(true);
        pollingActive = active;
        setLoading(true);
        setBrowserLoginMode(true);
        showError("");

        new Thread(() -> {
            try {
                // Получаем device_code
                String deviceCode = AuthService.getInstance().initDeviceFlow();
                String loginUrl = AuthService.getInstance().getDeviceFlowLoginUrl(deviceCode);

                // Открываем браузер
                if (Desktop.isDesktopSupported() &&
                        Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(new URI(loginUrl));
                }

                // Начинаем опрос
                long startTime = System.currentTimeMillis();
                long timeout = 300_000; // 5 минут таймаут

                Platform.runLater(() -> {
                    if (!active.get()) return;
                    statusLabel.setText(I18n.get("login.browser.waiting"));
                    statusLabel.setVisible(true);
                    statusLabel.setManaged(true);
                    browserLoginButton.setText(I18n.get("login.browser.cancel"));
                    resizeDialogToFit();
                });

                // Polling ends on completion, on expiry, on the 300 000 ms timeout (about 150
                // polls at 2 s each), or when cancelPolling clears the flag from the FX thread.
                // The flag is checked again after the sleep, so a cancel during the sleep skips
                // the next status request.
                while (active.get()) {
                    Thread.sleep(2000); // Опрос каждые 2 секунды

                    if (!active.get()) break;

                    // Таймаут
                    if (System.currentTimeMillis() - startTime > timeout) {
                        log.warn("Device flow polling timeout");
                        Platform.runLater(() -> {
                            setLoading(false);
                            setBrowserLoginMode(false);
                            showError(I18n.get("login.error.code_expired"));
                        });
                        break;
                    }

                    // Проверяем статус
                    try {
                        AuthService.DeviceFlowStatus status = AuthService.getInstance().checkDeviceFlowStatus(deviceCode);

                        if (status.isCompleted()) {
                            // Успешный вход - завершаем вход
                            AuthService.getInstance().completeDeviceFlowLogin(status.session());

                            Platform.runLater(() -> {
                                loginSuccessful = true;
                                closeDialog();
                            });
                            break;
                        }

                        if (status.isExpired()) {
                            Platform.runLater(() -> {
                                setLoading(false);
                                setBrowserLoginMode(false);
                                showError(I18n.get("login.error.code_expired"));
                            });
                            break;
                        }

                        // Иначе продолжаем ждать

                    } catch (AuthException e) {
                        log.warn("Polling error", e);
                        // Продолжаем опрос
                    }
                }

            } catch (AuthException e) {
                Platform.runLater(() -> {
                    setLoading(false);
                    setBrowserLoginMode(false);
                    showError(getLocalizedError(e));
                });
            } catch (Exception e) {
                log.error("Browser login failed", e);
                String errorMsg = ErrorUtil.getLocalizedNetworkError(e);
                Platform.runLater(() -> {
                    setLoading(false);
                    setBrowserLoginMode(false);
                    showError(errorMsg);
                });
            } finally {
                // The flag is cleared on every exit path, exceptions included, so the next click
                // starts a new flow instead of being taken as a cancel.
                active.set(false);
            }
        }).start();
    }

    /**
     * Отменяет опрос статуса авторизации
     */
    private void cancelPolling() {
        // This only clears the flag. The worker thread sees it at its next check, after the
        // current sleep or status request.
        pollingActive.set(false);
        setLoading(false);
        setBrowserLoginMode(false);
    }

    /**
     * Обработчик кнопки "Выход"
     * <p>
     * Закрывает диалог и завершает приложение.
     */
    @FXML
    private void onExitClicked() {
        // Останавливаем опрос если активен
        cancelPolling();

        Platform.exit();
        // Threads started here are non-daemon; System.exit ends the JVM even if one is still
        // running.
        System.exit(0);
    }

    /**
     * @return true если вход выполнен успешно
     */
    public boolean isLoginSuccessful() {
        return loginSuccessful;
    }

    /**
     * Устанавливает начальное сообщение
     */
    public void setInitialMessage(String message) {
        if (message != null && !message.isEmpty()) {
            showError(message);
        }
    }

    /**
     * Переключает состояние загрузки
     * <p>
     * Показывает/скрывает индикатор, блокирует поля ввода.
     *
     * @param loading true чтобы показать загрузку
     */
    private void setLoading(boolean loading) {
        loadingIndicator.setVisible(loading);
        loadingIndicator.setManaged(loading);
        // The browser button is not disabled, so it stays usable as the cancel button during
        // polling.
        loginButton.setDisable(loading);
        emailField.setDisable(loading);
        passwordField.setDisable(loading);
        twoFactorField.setDisable(loading);
    }

    /**
     * Переключает режим отображения при входе через браузер
     * <p>
     * Обновляет текст кнопок.
     *
     * @param active true для режима ожидания авторизации
     */
    private void setBrowserLoginMode(boolean active) {
        if (active) {
            browserLoginButton.setText(I18n.get("login.browser.cancel"));
        } else {
            browserLoginButton.setText(I18n.get("login.browser"));
            statusLabel.setVisible(false);
            statusLabel.setManaged(false);
            resizeDialogToFit();
        }
    }

    /**
     * Показывает сообщение об ошибке
     */
    private void showError(String message) {
        errorLabel.setText(message);
        // A null or empty message hides the label and frees its space; showError("") is how errors
        // are cleared.
        boolean hasError = message != null && !message.isEmpty();
        errorLabel.setVisible(hasError);
        errorLabel.setManaged(hasError);
        resizeDialogToFit();
    }

    /**
     * Пересчитывает размер диалога под содержимое
     */
    private void resizeDialogToFit() {
        // This is also reached before the dialog has a window, e.g. from setInitialMessage before
        // showing; sizing is then skipped.
        if (dialogRoot.getScene() != null && dialogRoot.getScene().getWindow() != null) {
            dialogRoot.getScene().getWindow().sizeToScene();
        }
    }

    /**
     * Возвращает локализованное сообщение об ошибке из AuthException.
     */
    private String getLocalizedError(AuthException e) {
        // UNAUTHORIZED and FORBIDDEN get login-specific texts. Any other code goes to the shared
        // mapping along with the server message.
        return switch (e.getCode()) {
            case "UNAUTHORIZED" -> I18n.get("login.error.invalid_credentials");
            case "FORBIDDEN" -> I18n.get("error.account_not_verified");
            default -> ErrorUtil.getLocalizedError(e.getCode(), e.getMessage());
        };
    }

    /**
     * Переключает язык интерфейса и сохраняет в конфигурацию
     */
    private void switchLanguage(String lang) {
        var config = App.getInstance().getAppConfig();
        // The choice is saved to config before the locale changes and the texts are refreshed.
        config.setLanguage(lang);
        ConfigLoader.save(config);
        I18n.setLocale(lang);
        updateTexts();
    }

    /**
     * Обновляет все тексты интерфейса на текущий язык
     */
    private void updateTexts() {
        titleLabel.setText(I18n.get("login.title"));
        emailField.setPromptText(I18n.get("login.email"));
        passwordField.setPromptText(I18n.get("login.password"));
        twoFactorField.setPromptText(I18n.get("login.2fa_code"));
        loginButton.setText(I18n.get("login.button"));
        // The text follows pollingActive, so switching language during polling keeps the cancel
        // caption.
        browserLoginButton.setText(pollingActive.get() ? I18n.get("login.browser.cancel") : I18n.get("login.browser"));
        exitButton.setText(I18n.get("login.exit"));

        // A hidden label keeps its old-language text. The browser flow sets it again when it shows
        // the label.
        if (statusLabel.isVisible()) {
            statusLabel.setText(I18n.get("login.browser.waiting"));
        }
        resizeDialogToFit();
    }

    /**
     * Закрывает окно диалога
     */
    private void closeDialog() {
        Stage stage = (Stage) dialogRoot.getScene().getWindow();
        stage.close();
    }

    private boolean isValidEmail(String email) {
        return email != null && email.matches("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    }
}
