package com.alvito.launcher.ui;

import com.alvito.launcher.App;
import com.alvito.launcher.config.AppConfig;
import com.alvito.launcher.config.ConfigLoader;
import com.alvito.launcher.config.LauncherConstants;
import com.alvito.launcher.exception.SessionExpiredException;
import com.alvito.launcher.i18n.I18n;
import com.alvito.launcher.model.Account;
import com.alvito.launcher.model.dto.response.LauncherConfigDto;
import com.alvito.launcher.model.dto.response.NewsDto;
import com.alvito.launcher.model.dto.response.NewsItemDto;
import com.alvito.launcher.model.dto.response.PaginatedNewsDto;
import com.alvito.launcher.service.auth.AccountService;
import com.alvito.launcher.service.auth.AuthService;
import com.alvito.launcher.service.game.GameLaunchService;
import com.alvito.launcher.service.game.PatchService;
import com.alvito.launcher.service.launcher.LauncherConfigService;
import com.alvito.launcher.service.news.NewsService;
import com.alvito.launcher.service.system.ServerMonitorService;
import com.alvito.launcher.util.FormatUtil;
import com.alvito.launcher.util.ThreadUtil;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javafx.animation.FadeTransition;
import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.ParallelTransition;
import javafx.animation.Timeline;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller of the main launcher window. It runs the home, news and settings pages, accounts,
 * project selection, patching and launching. Apart from the worker threads it starts, all UI work
 * happens on the JavaFX thread.
 */
public class MainController {

    private static final Logger log = LoggerFactory.getLogger(MainController.class);

    @FXML private StackPane rootPane;
    @FXML private VBox logoArea;
    @FXML private ImageView logoImage;
    @FXML private Label logoTextMain;
    @FXML private Label logoTextSub;
    @FXML private ToggleButton langRuBtn;
    @FXML private ToggleButton langUaBtn;
    @FXML private ToggleButton langEnBtn;
    @FXML private HBox langSwitcher;

    // Project switcher — rendered from the launcher-config list (hidden with one config or fewer).
    @FXML private HBox projectSwitcher;

    // Header user badge
    @FXML private HBox userBadge;
    @FXML private Label usernameLabel;

    // Navigation (sidebar)
    @FXML private Button navHome;
    @FXML private Button navNews;
    @FXML private Button navSettings;

    // Content panels
    @FXML private StackPane contentArea;
    @FXML private VBox homePanel;
    @FXML private VBox settingsPanel;

    // Settings — single game path row vs per-project path rows
    @FXML private VBox settingsGamePathBox;
    @FXML private VBox settingsSingleGamePathRow;
    @FXML private VBox settingsProjectPathsBox;
    @FXML private Label settingsPathErrorLabel;
    @FXML private TextField settingsGamePathField;

    // News panel — feed list and article page
    @FXML private StackPane newsPanel;
    @FXML private VBox newsFeedView;
    @FXML private VBox newsFeedContainer;
    @FXML private VBox newsArticleView;
    @FXML private Button newsBackButton;
    @FXML private VBox newsArticleContainer;
    @FXML private ScrollPane newsArticleScroll;

    // Home panel elements
    @FXML private Label serverNameLabel;
    @FXML private Label projectTagLabel;
    @FXML private Label statusLabel;
    @FXML private ComboBox<Account> accountComboBox;
    @FXML private Region idleStatusPanel;

    // Patch panel + cancel
    @FXML private VBox patchPanel;
    @FXML private AnimatedProgressBar patchProgressBar;
    @FXML private Label patchStatusLabel;
    @FXML private Label patchSpeedLabel;
    @FXML private Label patchElapsedLabel;
    @FXML private Label patchEtaLabel;
    @FXML private Button cancelDownloadButton;

    // Bottom buttons
    @FXML private Button playButton;

    // Settings page
    @FXML private Label settingsTitleLabel;
    @FXML private Label settingsGamePathLabel;
    @FXML private Label settingsFilesCheckLabel;
    @FXML private Label settingsAccountLabel;
    @FXML private VBox settingsFilesCheckBox;
    @FXML private Button fullCheckButton;
    @FXML private Button logoutButton;

    // Account selector
    @FXML private Label accountSelectLabel;
    @FXML private Button refreshAccountsButton;
    @FXML private Button addAccountButton;

    @FXML private Label versionLabel;

    private AccountService accountService;
    private GameLaunchService gameLaunchService;
    private PatchService patchService;
    private ServerMonitorService serverMonitorService;
    private NewsService newsService;
    private ScheduledExecutorService gameCheckExecutor;
    private ScheduledExecutorService accountRefreshExecutor;

    // Per-project launcher configs; project paths are keyed by config id.
    private LauncherConfigService launcherConfigService;

    // Per-project settings UI (one row per config in settingsProjectPathsBox).
    private final Map<String, Label> projectPathLabels = new HashMap<>();
    private final List<Button> projectCheckButtons = new ArrayList<>();

    // Set once the launcher config list has been applied (fetched or fallback); Play stays disabled until then.
    private final AtomicBoolean configsResolved = new AtomicBoolean(false);

    // Re-entrancy guard for programmatic setText calls on the path fields.
    private boolean suppressPathListener = false;

    // News page state
    private boolean newsLoaded = false;
    private boolean newsLoading = false;
    private int newsPage = 0;
    private int newsTotalPages = 0;
    private static final int NEWS_PAGE_SIZE = 20;
    private Long openNewsId = null;                  // guards against stale async loads
    // News newer than this has never been acknowledged — rendered with a "NEW" badge.
    private LocalDateTime freshThreshold = null;
    // Newest createdAt loaded into the feed.
    private LocalDateTime newestLoadedDate = null;
    // Rendered feed cards, in page order.
    private final List<FeedCardRef> feedCards = new ArrayList<>();

    /** Handles to a rendered feed card so the "new" highlight can be cleared live. */
    private record FeedCardRef(LocalDateTime createdAt, VBox card, HBox titleRow,
                               Node badge, Timeline pulse) {}

    private final ObservableList<Account> accounts = FXCollections.observableArrayList();

    // All primary navigation buttons, so only the active one carries the active style.
    // Populated in initialize().
    private Button[] navButtons;

    // Cooldown for loading-accounts button
    private static final long REFRESH_ACCOUNTS_COOLDOWN_MS = 15_000;
    private Timeline refreshCooldownTimeline;

    // Sidebar width in px — dialogs are centred over the content area to the right of it.
    private static final double SIDEBAR_WIDTH = 220;


    @FXML
    public void initialize() {
        log.info("MainController initializing...");

        AppConfig config = App.getInstance().getAppConfig();

        accountService = new AccountService();
        gameLaunchService = new GameLaunchService(config);
        patchService = new PatchService(config);
        serverMonitorService = new ServerMonitorService();
        newsService = new NewsService();
        launcherConfigService = new LauncherConfigService(config);

        // Round the corners of the frameless window
        Rectangle clip = new Rectangle();
        // The clip follows the root's size through the bindings, so the corners stay rounded when
        // the window resizes.
        clip.setArcWidth(24);
        clip.setArcHeight(24);
        clip.widthProperty().bind(rootPane.widthProperty());
        clip.heightProperty().bind(rootPane.heightProperty());
        rootPane.setClip(clip);

        Logo.show(logoImage, logoTextMain, logoTextSub);
        versionLabel.setText(LauncherConstants.SERVER_NAME + " • v" + LauncherConstants.LAUNCHER_VERSION);
        Logo.floatForever(logoArea);

        // Track all nav buttons so only the active item gets the active style
        navButtons = new Button[] { navHome, navNews, navSettings };

        // Init language toggle state + listeners
        LanguageToggles.wire(langRuBtn, langUaBtn, langEnBtn, config.getLanguage(), this::switchLanguage);

        // Load saved accounts into the ComboBox
        accounts.setAll(accountService.loadAccounts());
        accountComboBox.setItems(accounts);

        // Custom cell factory: account name + delete button at the right
        accountComboBox.setCellFactory(lv -> new ListCell<>() {
            private final Button deleteBtn = new Button("✕");
            private final HBox container = new HBox(8);
            private final Label label = new Label();
            private final Region spacer = new Region();

            {
                deleteBtn.getStyleClass().addAll("account-delete-btn");
                // The filter runs on MOUSE_PRESSED, before the cell's own handlers, so the press
                // never selects the account. The popup is hidden first and the confirm dialog
                // opens in a later pulse, after the popup has closed.
                deleteBtn.addEventFilter(MouseEvent.MOUSE_PRESSED, e -> {
                    e.consume(); // prevent the ListCell from selecting this account
                    Account acc = getItem();
                    if (acc != null) {
                        accountComboBox.hide();
                        Platform.runLater(() -> confirmAndDeleteAccount(acc));
                    }
                });

                HBox.setHgrow(spacer, Priority.ALWAYS);
                container.setAlignment(Pos.CENTER_LEFT);
                container.getChildren().addAll(label, spacer, deleteBtn);
            }

            @Override
            protected void updateItem(Account item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setGraphic(null);
                    setText(null);
                } else {
                    label.setText(item.getLogin());
                    label.setStyle("-fx-text-fill: #c0c0c0;");
                    setGraphic(container);
                    setText(null);
                }
            }
        });

        // Prompt text when no item is selected — "No accounts" / "Choose account"
        accountComboBox.setPromptText(I18n.get("account.no_accounts"));
        accountComboBox.setButtonCell(new ListCell<>() {
            @Override
            protected void updateItem(Account item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    // The prompt depends on whether any accounts exist, so the same empty
                    // selection reads as "No accounts" or "Choose account".
                    setText(accounts.isEmpty() ? I18n.get("account.no_accounts") : I18n.get("account.choose"));
                    setStyle("-fx-text-fill: rgba(200,200,200,0.6);");
                } else {
                    setText(item.getLogin());
                    setStyle("-fx-text-fill: white;");
                }
            }
        });

        updateAccountComboState();
        // React to list changes (API load / delete) so the state stays in sync
        accounts.addListener((ListChangeListener<Account>) c -> updateAccountComboState());

        // Remember the selected account — saved on every change so it survives restarts
        accountComboBox.getSelectionModel().selectedItemProperty().addListener((obs, oldAcc, newAcc) -> {
            // A null selection is ignored, so clearing the combo never erases the stored last
            // account.
            if (newAcc != null) {
                AppConfig cfg = App.getInstance().getAppConfig();
                cfg.setLastSelectedAccount(newAcc.getLogin());
                ConfigLoader.save(cfg);
            }
        });

        // Load user info + account API data asynchronously
        loadUserDataFromApi();

        // Server monitoring — show server name and update status on connectivity changes
        serverNameLabel.setText(LauncherConstants.SERVER_NAME);
        serverMonitorService.setOnStatusUpdate(status ->
                Platform.runLater(() -> {
                    if (status.isOnline()) {
                        statusLabel.setText(I18n.get("patch.up_to_date"));
                        statusLabel.getStyleClass().removeAll("status-text-error");
                        statusLabel.getStyleClass().add("status-text-ok");
                    } else {
                        statusLabel.getStyleClass().removeAll("status-text-ok");
                    }
                })
        );
        serverMonitorService.start();

        // Poll every 2 seconds whether the game can be launched and update the Play button
        gameCheckExecutor =
                Executors.newSingleThreadScheduledExecutor(ThreadUtil.daemonFactory("game-running-check"));
        // The first check runs immediately and then every 2 seconds, until shutdown() stops it.
        gameCheckExecutor.scheduleAtFixedRate(() -> {
            boolean canLaunch = gameLaunchService.canLaunchGame();
            // This runs on the JavaFX thread; only canLaunchGame is evaluated on the poll thread.
            // The conditions must match setDownloadingState, because this poll overwrites the Play
            // state every 2 seconds.
            Platform.runLater(() -> playButton.setDisable(!canLaunch || patchPanel.isVisible() || !configsResolved.get()));
        }, 0, 2, TimeUnit.SECONDS);

        accountRefreshExecutor =
                Executors.newSingleThreadScheduledExecutor(ThreadUtil.daemonFactory("account-refresh"));
        // The first refresh runs after 30 minutes, because loadUserDataFromApi already performs
        // the initial fetch. keepSelection true keeps the user's current choice across refreshes.
        accountRefreshExecutor.scheduleAtFixedRate(
                () -> fetchAndMergeAccounts(true), LauncherConstants.ACCOUNT_REFRESH_INTERVAL_MINUTES,
                LauncherConstants.ACCOUNT_REFRESH_INTERVAL_MINUTES, TimeUnit.MINUTES);

        settingsGamePathField.setText(config.getGamePath());
        settingsGamePathField.textProperty().addListener((obs, oldVal, newVal) -> {
            // The flag is shared with the per-project fields, so it also mutes this listener while
            // a project path edit is being reverted.
            if (suppressPathListener) {
                return;
            }
            // Every text change, each keystroke included, is written to the config and saved.
            config.setGamePath(newVal);
            ConfigLoader.save(config);
        });

        // Disabled until launcher configs resolve; setDownloadingState keeps it consistent.
        playButton.setDisable(true);

        // Startup news check
        startupNewsCheck();

        // First launch — guided tour over the main controls (skipped once seen)
        if (!config.isTourMainCompleted()) {
            // The tour starts in a later pulse, after the scene has been laid out, so its anchors
            // have positions.
            Platform.runLater(() -> {
                // A transient mock account demonstrates the account dropdown during the tour.
                Account mockAccount = new Account("MyAccount", null);
                ObservableList<Account> mockList = FXCollections.observableArrayList(mockAccount);
                // Extra bottom inset for the steps anchored to the account combo.
                Insets comboExtra = new Insets(0, 0, 40, 0);

                // Opens the dropdown with the mock account; the popup stays open (autoHide off)
                // and ignores mouse input while the tour shows it.
                Runnable openMockDropdown = () -> {
                    // The combo temporarily shows the mock list. The nested runLater waits until
                    // show() has created the popup window.
                    accountComboBox.setItems(mockList);
                    accountComboBox.getSelectionModel().select(0);
                    accountComboBox.show();
                    Platform.runLater(() -> {
                        setComboPopupInteractive(false);
                        // Auto-hide is switched off on every open popup window, not only the
                        // combo's, while the tour step shows the dropdown.
                        for (Window w : Window.getWindows()) {
                            if (w instanceof PopupWindow pw) {
                                pw.setAutoHide(false);
                            }
                        }
                    });
                };
                // Restore real interaction and repopulate with the actual accounts.
                Runnable closeMockDropdown = () -> {
                    for (Window w : Window.getWindows()) {
                        if (w instanceof PopupWindow pw) {
                            pw.setAutoHide(true);
                        }
                    }
                    setComboPopupInteractive(true);
                    accountComboBox.hide();
                    // The real list is restored and the first account is selected when one exists.
                    // Completion runs this again, which is harmless.
                    accountComboBox.setItems(accounts);
                    if (!accounts.isEmpty()) {
                        accountComboBox.getSelectionModel().selectFirst();
                    }
                };

                GuidedTour tour = new GuidedTour(rootPane, List.of(
                        // ── Account dropdown: select then delete ──
                        new GuidedTour.TourStep(accountComboBox, "tour.main.account",
                                GuidedTour.Position.TOP, openMockDropdown, null, comboExtra),
                        new GuidedTour.TourStep(accountComboBox, "tour.main.account_delete",
                                GuidedTour.Position.TOP, null, closeMockDropdown, comboExtra),
                        new GuidedTour.TourStep(addAccountButton, "tour.main.add_account",
                                GuidedTour.Position.BOTTOM),
                        new GuidedTour.TourStep(refreshAccountsButton, "tour.main.refresh_accounts",
                                GuidedTour.Position.BOTTOM),
                        // ── Play ──
                        new GuidedTour.TourStep(playButton, "tour.main.play",
                                GuidedTour.Position.TOP),
                        // ── Settings ──
                        new GuidedTour.TourStep(navSettings, "tour.main.settings",
                                GuidedTour.Position.RIGHT),
                        new GuidedTour.TourStep(settingsGamePathBox, "tour.main.settings_path",
                                GuidedTour.Position.BOTTOM, this::onNavSettings, null),
                        new GuidedTour.TourStep(fullCheckButton, "tour.main.settings_check",
                                GuidedTour.Position.BOTTOM),
                        new GuidedTour.TourStep(logoutButton, "tour.main.settings_logout",
                                GuidedTour.Position.BOTTOM)
                ));
                tour.setOnComplete(() -> {
                    closeMockDropdown.run();
                    onNavHome(); // switch back to the home tab
                    config.setTourMainCompleted(true);
                    ConfigLoader.save(config);
                });
                tour.start();
            });
        }

        log.info("MainController initialized.");
    }

    /**
     * Stops the server monitor and the polling executors. App calls it before the main window is
     * rebuilt, so each login does not leave the previous window's threads running.
     */
    public void shutdown() {
        serverMonitorService.stop();
        gameCheckExecutor.shutdownNow();
        accountRefreshExecutor.shutdownNow();
    }

    // ── Titlebar window controls (minimize/close) ───────────────────────

    @FXML
    private void onMinimizeClicked() {
        App.getInstance().getPrimaryStage().setIconified(true);
    }

    @FXML
    private void onCloseClicked() {
        Platform.exit();
    }

    // ── Titlebar social links (open in the default browser) ──────────────

    @FXML
    private void onYoutubeClicked() {
        openUrl(LauncherConstants.YOUTUBE_URL);
    }

    @FXML
    private void onDiscordClicked() {
        openUrl(LauncherConstants.DISCORD_URL);
    }

    @FXML
    private void onWebsiteClicked() {
        openUrl(LauncherConstants.WEBSITE_URL);
    }

    @FXML
    private void onTelegramClicked() {
        openUrl(LauncherConstants.TELEGRAM_URL);
    }

    /**
     * A failure to open the browser is only logged; the user sees nothing.
     */
    private void openUrl(String url) {
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception e) {
            log.error("Failed to open URL: {}", url, e);
        }
    }

    /**
     * Toggles whether non-stage windows (such as the open account-dropdown popup) receive mouse
     * events, by making their scene roots mouse-transparent. Stages are left untouched.
     */
    private void setComboPopupInteractive(boolean interactive) {
        for (Window w : Window.getWindows()) {
            // Stage is a Window too. Skipping it keeps the main window and dialogs clickable while
            // the popup is locked.
            if (w instanceof Stage) {
                continue; // skip the application stages
            }
            if (w.getScene() != null && w.getScene().getRoot() != null) {
                w.getScene().getRoot().setMouseTransparent(!interactive);
            }
        }
    }

    /** Disables the account dropdown when there are no accounts and clears any stale selection. */
    private void updateAccountComboState() {
        boolean empty = accounts.isEmpty();
        accountComboBox.setDisable(empty);
        // Both the selection and the value are cleared, so the button cell falls back to the "No
        // accounts" text.
        if (empty) {
            accountComboBox.getSelectionModel().clearSelection();
            accountComboBox.setValue(null);
        }
    }

    /** Highlights the given nav button and removes the highlight from all others. */
    private void setActiveNav(Button active) {
        for (Button btn : navButtons) {
            btn.getStyleClass().remove("nav-btn-active");
        }
        active.getStyleClass().add("nav-btn-active");
    }

    /** Shows the given content page and hides the others (only one page visible at a time). */
    private void showPanel(Node panel) {
        // Hidden pages are also unmanaged, so they take no layout space in the content stack.
        homePanel.setVisible(false);
        homePanel.setManaged(false);
        settingsPanel.setVisible(false);
        settingsPanel.setManaged(false);
        newsPanel.setVisible(false);
        newsPanel.setManaged(false);
        panel.setVisible(true);
        panel.setManaged(true);
    }

    @FXML
    private void onNavHome() {
        setActiveNav(navHome);
        showPanel(homePanel);
    }

    @FXML
    private void onNavNews() {
        setActiveNav(navNews);
        showPanel(newsPanel);
        showNewsFeed();
        if (!newsLoaded) {
            loadNews(0, false);
        }
    }

    @FXML
    private void onNewsBack() {
        openNewsId = null;
        showNewsFeed();
    }

    private void showNewsFeed() {
        newsArticleView.setVisible(false);
        newsArticleView.setManaged(false);
        newsFeedView.setVisible(true);
        newsFeedView.setManaged(true);
    }

    private void showNewsArticlePage() {
        newsFeedView.setVisible(false);
        newsFeedView.setManaged(false);
        newsArticleView.setVisible(true);
        newsArticleView.setManaged(true);
    }

    @FXML
    private void onNavSettings() {
        setActiveNav(navSettings);
        showPanel(settingsPanel);
    }

    @FXML
    private void onSettingsBrowse() {
        browseInto(settingsGamePathField);
    }

    /**
     * Shows a folder picker and returns the chosen directory, or null when cancelled. Starts in
     * currentPath when it is an existing directory.
     */
    private File chooseGameDir(String currentPath) {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle(I18n.get("settings.choose_game_dir"));
        // The picker opens in the current folder only when the path names an existing directory.
        if (currentPath != null && !currentPath.isEmpty()) {
            File dir = new File(currentPath);
            if (dir.isDirectory()) {
                chooser.setInitialDirectory(dir);
            }
        }
        return chooser.showDialog(rootPane.getScene().getWindow());
    }

    // ── Game folder (one shared mode + a per-project mode) ──────────────────────────

    /** True when a valid game-folder path is configured. */
    private boolean isGamePathSet() {
        String path = App.getInstance().getAppConfig().getGamePath();
        return path != null && !path.isEmpty() && new File(path).isDirectory();
    }

    /** True when a game folder is set; otherwise opens the folder picker and returns false so the
     *  caller stops. */
    private boolean ensureGamePath() {
        // This checks only the shared gamePath in AppConfig, also when a project is selected.
        if (isGamePathSet()) {
            return true;
        }
        // This returns false even when a folder is picked, so Play or Full check must be pressed
        // again after choosing.
        requireGamePath();
        return false;
    }

    /** Opens the folder picker and records the choice — into the shared game path field, or into the
     *  currently-selected project's stored path. */
    private void requireGamePath() {
        File selected = chooseGameDir(null);
        if (selected == null) {
            return; // user cancelled
        }
        String path = selected.getAbsolutePath();

        LauncherConfigDto active = launcherConfigService.getSelected();
        // With no selected project, the path goes into the shared field. Its text listener then
        // stores it in AppConfig and saves it.
        if (active == null) {
            settingsGamePathField.setText(path);
        } else {
            // Persist per-project — but refuse a folder already used by another project.
            if (launcherConfigService.isFolderTakenByAnother(
                    LauncherConfigService.idOf(active), path)) {
                statusLabel.setText(I18n.get("error.same_game_folder"));
                statusLabel.getStyleClass().removeAll("status-text-ok");
                statusLabel.getStyleClass().add("status-text-error");
                return;
            }
            launcherConfigService.setPathOf(active, path);
            renderGamePathRows();
        }

        statusLabel.setText(I18n.get("patch.up_to_date"));
        statusLabel.getStyleClass().removeAll("status-text-error");
        statusLabel.getStyleClass().add("status-text-ok");
    }

    @FXML
    private void onPlayClicked() {
        // Enforce a game path before launching
        if (!ensureGamePath()) {
            return;
        }

        Account selected = accountComboBox.getSelectionModel().getSelectedItem();
        if (selected == null) {
            statusLabel.setText(I18n.get("alert.no_account"));
            statusLabel.getStyleClass().removeAll("status-text-ok");
            return;
        }

        // Prompt for password if missing
        if (!selected.hasPassword()) {
            String password = promptForPassword(selected.getLogin());
            // A cancelled or empty prompt stops the launch without changing the account.
            if (password == null || password.isEmpty()) {
                log.info("Password prompt cancelled");
                return;
            }
            // The entered password is kept on the account for this launch and saved for later
            // launches.
            selected.setPassword(password);
            // Persist the entered password
            accountService.savePassword(selected.getLogin(), password);
        }

        checkAndLaunch();
    }

    private void checkAndLaunch() {
        // Without a resolved config the patch server is unknown, so verification is skipped and the game launches.
        if (launcherConfigService.isPatchingUnavailable()) {
            log.error("Launching without an update check: the launcher config list is unavailable, so the patch server of project '{}' is unknown",
                    App.getInstance().getAppConfig().getSelectedConfigId());
            showNoUpdateWarning();
            launchGame();
            return;
        }

        // Quick check before launching game
        patchService.quickCheck(
                () -> Platform.runLater(this::onPatchStart),
                (progress, fileName, checked, total) ->
                        Platform.runLater(() -> {
                            patchProgressBar.setProgressImmediate(progress);
                            patchStatusLabel.setText(fileName);
                            patchSpeedLabel.setText(checked + " / " + total);
                        }),
                (progress, speed, fileName, elapsed, eta) ->
                        Platform.runLater(() -> {
                            cancelDownloadButton.setVisible(true);
                            cancelDownloadButton.setManaged(true);
                            patchProgressBar.setProgress(progress);
                            patchStatusLabel.setText(fileName);
                            patchElapsedLabel.setText(I18n.get("patch.elapsed") + " " + elapsed);
                            patchEtaLabel.setText(I18n.get("patch.eta") + " " + eta);
                        }),
                () -> Platform.runLater(() -> {
                    onPatchFinished();
                    launchGame();
                }),
                error -> Platform.runLater(() -> onPatchError(error))
        );
    }

    /** Performs the actual game launch after all checks pass. */
    private void launchGame() {
        // This is checked again because the game state can change while the patch check runs.
        if (!gameLaunchService.canLaunchGame()) {
            statusLabel.setText(I18n.get("alert.game_running"));
            statusLabel.getStyleClass().removeAll("status-text-ok", "status-text-error");
            return;
        }

        Account selected = accountComboBox.getSelectionModel().getSelectedItem();
        if (selected == null) {
            statusLabel.setText(I18n.get("alert.no_account"));
            statusLabel.getStyleClass().removeAll("status-text-ok");
            return;
        }

        log.info("Launching game for account: {}", selected.getLogin());
        gameLaunchService.launch(selected);

        // Close the launcher after the game starts
        Platform.exit();
    }

    /**
     * Loads a dialog from {@code fxmlPath} and shows it as a transparent, application-modal stage
     * owned by the primary stage and centred over the content area.
     *
     * @param <C>        the dialog controller type loaded from {@code fxmlPath}
     * @param fxmlPath   classpath location of the dialog FXML
     * @param configure  sets up the freshly-loaded controller before the dialog shows
     * @return the dialog's controller (after showAndWait() returned)
     * @throws IOException if the FXML cannot be loaded
     */
    private <C> C showModal(String fxmlPath, Consumer<C> configure) throws IOException {
        // Passing the bundle resolves %key texts in the dialog FXML in the current language.
        // configure runs before the stage exists.
        FXMLLoader loader = new FXMLLoader(App.class.getResource(fxmlPath), I18n.getBundle());
        Parent dialogRoot = loader.load();
        C controller = loader.getController();
        configure.accept(controller);

        Stage dialog = new Stage();
        // A TRANSPARENT stage only shows rounded or shaped roots if the scene fill is transparent
        // too.
        dialog.initStyle(StageStyle.TRANSPARENT);
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initOwner(App.getInstance().getPrimaryStage());

        Scene scene = new Scene(dialogRoot);
        scene.setFill(Color.TRANSPARENT);
        scene.getStylesheets().add(App.class.getResource("/css/dark-theme.css").toExternalForm());
        dialog.setScene(scene);

        StageManager.install(dialog, dialogRoot);

        centerDialog(dialog);
        // showAndWait blocks until the dialog closes, so the returned controller already holds the
        // user's answer.
        dialog.showAndWait();
        return controller;
    }

    private String promptForPassword(String login) {
        try {
            PasswordPromptController controller = showModal(
                    "/fxml/password_prompt_dialog.fxml",
                    c -> {
                        c.setLogin(login);
                        c.setTitle(I18n.get("account.enter_password") + " " + login);
                    });
            return controller.getPassword();
        } catch (IOException e) {
            log.error("Failed to open password prompt", e);
            return null;
        }
    }

    @FXML
    private void onFullCheckClicked() {
        // Enforce a game path before any full check runs
        if (!ensureGamePath()) {
            return;
        }
        // Switch to Home panel (so the patch panel is visible) and run full check
        onNavHome();
        checkForUpdates(false);
    }

    // ── Add Account ──────────────────────────────────────────────────────────

    @FXML
    private void onAddAccountClicked() {
        try {
            AddAccountDialogController controller = showModal(
                    "/fxml/add_account_dialog.fxml", c -> { });
            Account added = controller.getAddedAccount();
            if (added != null) {
                // A login that is already listed is neither added again nor selected.
                boolean exists = accounts.stream().anyMatch(a -> a.getLogin().equals(added.getLogin()));
                if (!exists) {
                    accounts.add(added);
                    accountComboBox.getSelectionModel().select(added);
                }
            }
        } catch (IOException e) {
            log.error("Failed to open add account dialog", e);
        }
    }

    // ── Confirm Delete / Clear Password ─────────────────────────────────

    private void confirmAndDeleteAccount(Account account) {
        try {
            // Choose the confirmation message depending on the account type
            String message = account.isFromApi()
                    ? I18n.get("confirm.clear_password")
                    : I18n.get("confirm.delete_account");

            ConfirmDialogController controller = showModal(
                    "/fxml/confirm_dialog.fxml",
                    c -> c.setMessage(message + "\n" + account.getLogin()));

            if (controller.isConfirmed()) {
                String loginToDelete = account.getLogin();
                // API accounts stay in the list and only lose their stored password. Custom
                // accounts are removed from memory and from the saved file.
                if (account.isFromApi()) {
                    // API accounts: clear the password instead of deleting
                    log.info("Clearing password for API account: {}", loginToDelete);
                    account.setPassword(null);
                    accountService.clearPassword(loginToDelete);
                } else {
                    // Custom accounts: fully delete
                    log.info("Deleting custom account: {}", loginToDelete);
                    accounts.removeIf(a -> a.getLogin().equals(loginToDelete));
                    // The saved list is reloaded from disk and filtered by login, so only this
                    // login is removed from what is stored.
                    List<Account> localAccounts = accountService.loadAccounts();
                    localAccounts.removeIf(a -> a.getLogin().equals(loginToDelete));
                    accountService.saveAccounts(localAccounts);
                    // Select the first account if nothing is selected anymore
                    if (accountComboBox.getSelectionModel().getSelectedItem() == null && !accounts.isEmpty()) {
                        accountComboBox.getSelectionModel().selectFirst();
                    }
                }
            }
        } catch (IOException e) {
            log.error("Failed to open confirm dialog", e);
        }
    }

    // ── Project switcher ────────────────────────────────────────────────

    /** Applies the fetched config list (null → fallback with patching disabled). */
    private void applyLauncherConfigs(List<LauncherConfigDto> configs) {
        // null means the list could not be fetched. The fallback keeps launching possible but
        // turns patching and verification off.
        if (configs == null) {
            // Launching stays possible, but patching/verification are off.
            launcherConfigService.useFallback();
            showNoUpdateWarning();
            showPathError(I18n.get("error.configs_no_update"));
        } else {
            launcherConfigService.applyConfigs(configs);
        }

        renderProjectSwitcher();
        renderGamePathRows();
        updateProjectTag();
        // This is set only after the switcher, path rows and tag are built. The Play poll reads
        // it, and Play stays disabled until it is true.
        configsResolved.set(true);

        // Re-evaluate Play now that configs are resolved.
        setDownloadingState(patchPanel.isVisible());
    }

    /** Builds the project switcher; hidden when there is at most one config. */
    private void renderProjectSwitcher() {
        projectSwitcher.getChildren().clear();

        List<LauncherConfigDto> configs = launcherConfigService.getConfigs();
        // The switcher appears only with two or more configs. The settings page switches to
        // per-project rows already with one config, as renderGamePathRows shows.
        boolean show = configs.size() > 1;
        projectSwitcher.setVisible(show);
        projectSwitcher.setManaged(show);
        if (!show) {
            return; // single/empty config → no switcher
        }

        ToggleGroup group = new ToggleGroup();
        for (int i = 0; i < configs.size(); i++) {
            LauncherConfigDto cfg = configs.get(i);
            ToggleButton btn = new ToggleButton(cfg.getName());
            btn.getStyleClass().add("project-btn");
            if (i == 0) {
                btn.getStyleClass().add("project-btn-first");
            }
            if (i == configs.size() - 1) {
                btn.getStyleClass().add("project-btn-last");
            }
            btn.setMaxWidth(120);
            btn.setTextOverrun(OverrunStyle.ELLIPSIS);
            btn.setTooltip(new Tooltip(cfg.getName()));
            btn.setUserData(cfg);
            btn.setToggleGroup(group);
            // This compares by identity, so only the exact instance launcherConfigService reports
            // as selected is pre-selected. It is set before the group listener is attached, so
            // building the switcher never triggers switchProject.
            btn.setSelected(cfg == launcherConfigService.getSelected());
            projectSwitcher.getChildren().add(btn);
        }

        // A ToggleGroup lets the user deselect by clicking the selected button. Re-selecting the
        // old toggle keeps one project selected. That re-selection fires this listener again with
        // the old toggle, so switchProject runs once more for the same project.
        group.selectedToggleProperty().addListener((obs, old, sel) -> {
            if (sel == null) {
                if (old != null) {
                    old.setSelected(true); // no deselection
                }
                return;
            }
            switchProject((LauncherConfigDto) sel.getUserData());
        });
    }

    /** Switches the game-path rows + project tag to the selected config. */
    private void switchProject(LauncherConfigDto cfg) {
        launcherConfigService.select(cfg);
        hidePathError();
        renderGamePathRows();
        updateProjectTag();
        log.info("Switched to project {}", cfg.getName());
    }

    /** Shows the project tag label for every config except those whose name contains "prod". */
    private void updateProjectTag() {
        LauncherConfigDto selected = launcherConfigService.getSelected();
        String name = selected != null ? selected.getName() : null;
        // Locale.ROOT keeps case mapping independent of the user's locale. For example, "Prod-EU"
        // has no tag, while "test" is shown as "TEST".
        boolean show = name != null && !name.toLowerCase(Locale.ROOT).contains("prod");
        projectTagLabel.setText(show ? name.toUpperCase(Locale.ROOT) : "");
        projectTagLabel.setVisible(show);
        projectTagLabel.setManaged(show);
    }

    /** Per-project label for the settings row when several configs exist, else the plain label. */
    private String gamePathLabelFor(LauncherConfigDto cfg) {
        // The row label names the project only when several exist. With one config the label reads
        // the same as the shared one.
        return launcherConfigService.getConfigs().size() > 1
                ? I18n.get("settings.game_path_for", cfg.getName())
                : I18n.get("settings.game_path");
    }

    /** Swaps the settings page: single shared folder+check (no configs) vs one labeled path row
     *  with its own full-check button per project (one or more configs). */
    private void renderGamePathRows() {
        List<LauncherConfigDto> configs = launcherConfigService.getConfigs();
        // A single config already switches to per-project mode. The shared row and its files check
        // appear only with zero configs.
        boolean perProject = !configs.isEmpty();

        settingsSingleGamePathRow.setVisible(!perProject);
        settingsSingleGamePathRow.setManaged(!perProject);
        settingsProjectPathsBox.setVisible(perProject);
        settingsProjectPathsBox.setManaged(perProject);

        // The single "files check" section is shown only without configs; per-project rows carry
        // their own full-check button each.
        settingsFilesCheckBox.setVisible(!perProject);
        settingsFilesCheckBox.setManaged(!perProject);

        settingsProjectPathsBox.getChildren().clear();
        projectPathLabels.clear();
        projectCheckButtons.clear();
        if (!perProject) {
            return;
        }

        for (LauncherConfigDto cfg : configs) {
            Label label = new Label(gamePathLabelFor(cfg));
            label.getStyleClass().add("field-label");
            projectPathLabels.put(LauncherConfigService.idOf(cfg), label);

            TextField field = new TextField(launcherConfigService.pathOf(cfg));
            field.getStyleClass().add("settings-field");
            HBox.setHgrow(field, Priority.ALWAYS);
            field.textProperty().addListener(
                    (obs, oldVal, newVal) -> onProjectPathChanged(cfg, field, oldVal, newVal));

            Region browseIcon = new Region();
            browseIcon.getStyleClass().add("browse-icon");
            Button browse = new Button();
            browse.getStyleClass().add("settings-browse-btn");
            browse.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            browse.setGraphic(browseIcon);
            browse.setOnAction(e -> browseInto(field));

            HBox pathRow = new HBox(8, field, browse);
            pathRow.setAlignment(Pos.CENTER_LEFT);

            // Full check for this project
            Button check = new Button(I18n.get("settings.full_check"));
            check.getStyleClass().add("settings-btn");
            check.setOnAction(e -> onProjectFullCheck(cfg));
            projectCheckButtons.add(check);

            VBox projectRow = new VBox(4, label, pathRow, check);
            VBox.setMargin(check, new Insets(10, 0, 0, 0));
            settingsProjectPathsBox.getChildren().add(projectRow);
        }
    }

    /** A project's full check: selects the project (if not already) so the check targets it, then
     *  runs the manual full check. */
    private void onProjectFullCheck(LauncherConfigDto cfg) {
        if (launcherConfigService.getSelected() != cfg) {
            launcherConfigService.select(cfg);
            hidePathError();
            // The buttons are rebuilt instead of toggled, so the group listener is not fired and
            // switchProject is not re-entered.
            renderProjectSwitcher(); // moves the switcher selection to the new project
            // This replaces every per-project row, including the button that was just clicked.
            // projectCheckButtons is refilled here, so setDownloadingState disables the new
            // buttons during the check.
            renderGamePathRows();
            updateProjectTag();      // sync the project tag label
        }
        onFullCheckClicked();
    }

    /** Stores a project's edited path, unless another project already uses that folder — then the
     *  error is shown and the edit is reverted. */
    private void onProjectPathChanged(LauncherConfigDto cfg, TextField field,
                                      String oldVal, String newVal) {
        if (suppressPathListener) {
            return;
        }
        if (launcherConfigService.isFolderTakenByAnother(LauncherConfigService.idOf(cfg), newVal)) {
            showPathError(I18n.get("error.same_game_folder"));
            // The flag brackets the revert so the setText below does not re-enter this listener,
            // or the shared game-path listener, with oldVal. Everything runs on the JavaFX thread,
            // so a plain boolean suffices.
            suppressPathListener = true;
            field.setText(oldVal); // revert the invalid edit
            suppressPathListener = false;
            return;
        }
        hidePathError();
        launcherConfigService.setPathOf(cfg, newVal);
    }

    /** Folder browser for a settings field; a picked folder is written into the field, cancel
     *  leaves it untouched. */
    private void browseInto(TextField field) {
        File selected = chooseGameDir(field.getText());
        if (selected != null) {
            // Setting the text fires the field's listener. That either saves the shared path or
            // runs the per-project duplicate check.
            field.setText(selected.getAbsolutePath());
        }
    }

    /** Warns that the config list is unavailable, so updates are not checked. */
    private void showNoUpdateWarning() {
        statusLabel.setText(I18n.get("error.configs_no_update"));
        statusLabel.getStyleClass().removeAll("status-text-ok");
        // The error class is added only when missing, so repeated warnings do not stack it.
        if (!statusLabel.getStyleClass().contains("status-text-error")) {
            statusLabel.getStyleClass().add("status-text-error");
        }
    }

    /** Shows the inline error under the settings game path. */
    private void showPathError(String message) {
        settingsPathErrorLabel.setText(message);
        settingsPathErrorLabel.setVisible(true);
        settingsPathErrorLabel.setManaged(true);
    }

    private void hidePathError() {
        settingsPathErrorLabel.setVisible(false);
        settingsPathErrorLabel.setManaged(false);
    }

    /** Persists the selected language code and refreshes all visible text. */
    private void switchLanguage(String lang) {
        AppConfig config = App.getInstance().getAppConfig();
        config.setLanguage(lang);
        ConfigLoader.save(config);
        I18n.setLocale(lang);

        // Refresh nav tab labels
        navHome.setText(I18n.get("nav.home"));
        navNews.setText(I18n.get("nav.news"));
        navSettings.setText(I18n.get("nav.settings"));

        // Refresh bottom buttons
        playButton.setText(I18n.get("button.play"));

        // News page: reload the feed so content matches the new locale
        newsBackButton.setText(I18n.get("news.back"));
        // A feed that was never opened is not loaded here. A loaded one is reset to the feed view
        // and reloaded from page 0. If a load is already running, loadNews drops this request.
        if (newsLoaded) {
            openNewsId = null;                  // drop any in-flight article
            newsArticleContainer.getChildren().clear();
            showNewsFeed();
            loadNews(0, false);                  // rebuild the feed in the active locale
        }

        // Refresh settings page labels
        settingsTitleLabel.setText(I18n.get("settings.title"));
        settingsGamePathLabel.setText(I18n.get("settings.game_path"));
        // Per-project rows have their own labels — rename each explicitly.
        for (LauncherConfigDto cfg : launcherConfigService.getConfigs()) {
            Label label = projectPathLabels.get(LauncherConfigService.idOf(cfg));
            if (label != null) {
                label.setText(gamePathLabelFor(cfg));
            }
        }
        settingsFilesCheckLabel.setText(I18n.get("settings.files_check"));
        settingsAccountLabel.setText(I18n.get("settings.account"));
        fullCheckButton.setText(I18n.get("settings.full_check"));
        for (Button check : projectCheckButtons) {
            check.setText(I18n.get("settings.full_check"));
        }
        logoutButton.setText(I18n.get("settings.logout"));

        // Refresh account select label and button tooltips
        accountSelectLabel.setText(I18n.get("account.select"));
        refreshAccountsButton.getTooltip().setText(I18n.get("tooltip.refresh_accounts"));
        addAccountButton.getTooltip().setText(I18n.get("tooltip.add_account"));

        // Refresh status text unless a patch is in progress
        if (!patchPanel.isVisible()) {
            if (launcherConfigService.isPatchingUnavailable()) {
                showNoUpdateWarning();
            } else {
                statusLabel.setText(I18n.get("patch.up_to_date"));
            }
        }
    }

    /**
     * The cancel button stays hidden while files are only being checked. It appears with the first
     * download event.
     */
    private void onPatchStart() {
        idleStatusPanel.setVisible(false);
        patchPanel.setVisible(true);
        patchProgressBar.setProgressImmediate(0);
        patchStatusLabel.setText("");
        statusLabel.setText(I18n.get("patch.checking"));
        patchSpeedLabel.setText("");
        patchElapsedLabel.setText("");
        patchEtaLabel.setText("");
        cancelDownloadButton.setVisible(false);
        cancelDownloadButton.setManaged(false);

        setDownloadingState(true);
    }

    private void onPatchFinished() {
        patchPanel.setVisible(false);
        idleStatusPanel.setVisible(true);

        setDownloadingState(false);
        statusLabel.setText(I18n.get("patch.up_to_date"));
        statusLabel.getStyleClass().removeAll("status-text-error");
        statusLabel.getStyleClass().add("status-text-ok");
    }

    private void onPatchError(String error) {
        patchPanel.setVisible(false);
        idleStatusPanel.setVisible(true);

        setDownloadingState(false);
        statusLabel.setText(I18n.get("patch.error") + ": " + error);
        statusLabel.getStyleClass().removeAll("status-text-ok");
        statusLabel.getStyleClass().add("status-text-error");
    }

    /**
     * Builds a {@link PatchService.CheckCallback} that updates the progress UI and the
     * elapsed/ETA labels. Returns a fresh callback per check because the start time is local state.
     */
    private PatchService.CheckCallback timedCheckCallback() {
        // This is a one-slot array because the lambda can only capture effectively final locals. 0
        // means "not started yet". The clock starts on the first check event, not when the check
        // was requested, so the first event always shows an elapsed time of 0.
        long[] checkStartTime = {0};
        return (progress, fileName, checked, total) -> Platform.runLater(() -> {
            if (checkStartTime[0] == 0) {
                checkStartTime[0] = System.currentTimeMillis();
            }
            patchProgressBar.setProgressImmediate(progress);
            patchStatusLabel.setText(fileName);
            patchSpeedLabel.setText(checked + " / " + total);
            long elapsedMs = System.currentTimeMillis() - checkStartTime[0];
            patchElapsedLabel.setText(I18n.get("patch.elapsed") + " " + FormatUtil.formatDuration(elapsedMs));
            if (progress > 0 && progress < 1.0) {
                // This estimates the remaining time by assuming a constant rate. For example, 30
                // 000 ms elapsed at progress 0.25 gives 30 000 / 0.25 = 120 000 ms in total, times
                // 0.75 = 90 000 ms left. The guard above excludes 0, which would divide by zero,
                // and 1.0, where nothing is left.
                long etaMs = (long) (elapsedMs / progress * (1.0 - progress));
                patchEtaLabel.setText(I18n.get("patch.eta") + " " + FormatUtil.formatDuration(etaMs));
            } else {
                patchEtaLabel.setText("");
            }
        });
    }

    /**
     * Builds a {@link PatchService.ProgressCallback} that shows the download cancel button and,
     * on the first event of a download, resets the bar to zero via {@code setProgressImmediate}
     * before showing the download progress.
     */
    private PatchService.ProgressCallback resettingProgressCallback() {
        AtomicBoolean downloadStarted = new AtomicBoolean(false);
        return (progress, speed, fileName, elapsed, eta) -> Platform.runLater(() -> {
            // compareAndSet makes the reset happen only on the first download event of this
            // callback instance. Later events animate from the current value. A fresh instance is
            // built per check, so every download starts from zero.
            if (downloadStarted.compareAndSet(false, true)) {
                patchProgressBar.setProgressImmediate(0.0);
            }
            cancelDownloadButton.setVisible(true);
            cancelDownloadButton.setManaged(true);
            patchProgressBar.setProgress(progress);
            patchStatusLabel.setText(fileName);
            patchElapsedLabel.setText(I18n.get("patch.elapsed") + " " + elapsed);
            patchEtaLabel.setText(I18n.get("patch.eta") + " " + eta);
        });
    }

    /**
     * Locks/unlocks the controls that must not change mid-download. Play is additionally disabled
     * while the game cannot be launched or the launcher configs have not been resolved yet.
     */
    private void setDownloadingState(boolean downloading) {
        // Play needs all three conditions: no download in progress, a launchable game, and
        // resolved configs. The 2-second poll applies the same rule.
        playButton.setDisable(downloading || !gameLaunchService.canLaunchGame()
                || !configsResolved.get());
        projectSwitcher.setDisable(downloading);   // no project switching mid-download
        langSwitcher.setDisable(downloading);      // no locale change mid-download
        fullCheckButton.setDisable(downloading);   // no re-check mid-download
        for (Button check : projectCheckButtons) {
            check.setDisable(downloading);
        }
    }

    @FXML
    private void onCancelDownload() {
        log.info("Download cancelled by user.");
        // The UI returns to idle at once, without waiting for the patch service to stop.
        patchService.cancelUpdate();
        patchPanel.setVisible(false);
        idleStatusPanel.setVisible(true);
        setDownloadingState(false);
        statusLabel.setText(I18n.get("patch.cancelled"));
        statusLabel.getStyleClass().removeAll("status-text-ok", "status-text-error");
    }

    private void checkForUpdates(boolean quickCheck) {
        // Without a resolved config the update server is unknown, so verification is skipped entirely.
        if (launcherConfigService.isPatchingUnavailable()) {
            log.error("Cannot verify files: the launcher config list is unavailable, so the patch server of project '{}' is unknown",
                    App.getInstance().getAppConfig().getSelectedConfigId());
            showNoUpdateWarning();
            return;
        }

        Runnable onStart = () -> Platform.runLater(this::onPatchStart);
        PatchService.CheckCallback onCheck = timedCheckCallback();
        PatchService.ProgressCallback onProgress = resettingProgressCallback();
        // Every callback hops to the JavaFX thread before touching controls.
        Runnable onComplete = () -> Platform.runLater(this::onPatchFinished);
        Consumer<String> onError = error -> Platform.runLater(() -> onPatchError(error));

        if (quickCheck) {
            patchService.quickCheck(onStart, onCheck, onProgress, onComplete, onError);
        } else {
            patchService.fullCheck(onStart, onCheck, onProgress, onComplete, onError);
        }
    }

    /**
     * Centres a dialog Stage over the content area (the part of the window right of the sidebar),
     * not over the whole window. Centring is deferred to the {@code shown} callback so the dialog's
     * size is known.
     */
    private void centerDialog(Stage dialog) {
        Stage owner = App.getInstance().getPrimaryStage();
        // The dialog's size is known only once it is shown. For example, with the owner at x=100
        // and width 1000, the content area starts at 320 and is 780 wide, so a 400-wide dialog is
        // placed at 320 + 190 = 510.
        dialog.setOnShown(e -> {
            double contentX = owner.getX() + SIDEBAR_WIDTH;
            double contentWidth = owner.getWidth() - SIDEBAR_WIDTH;
            dialog.setX(contentX + (contentWidth - dialog.getWidth()) / 2);
            dialog.setY(owner.getY() + (owner.getHeight() - dialog.getHeight()) / 2);
        });
    }

    // ── Refresh Accounts ──────────────────────────────────────────────────

    @FXML
    private void onRefreshAccountsClicked() {
        // The fetch runs off the FX thread; fetchAndMergeAccounts applies its result through
        // Platform.runLater.
        new Thread(() -> fetchAndMergeAccounts(true), "account-refresh-click").start();
        startRefreshCooldown();
    }

    /**
     * Disables the refresh button for the cooldown and shows the seconds left as its text in place
     * of the icon.
     */
    private void startRefreshCooldown() {
        refreshAccountsButton.setDisable(true);
        refreshAccountsButton.setContentDisplay(ContentDisplay.TEXT_ONLY);
        // 15 000 ms / 1000 = 15 ticks. The button shows 15 at once, then 14..1, and on the 15th
        // tick remaining hits 0 and the button is restored. onFinished also calls
        // stopRefreshCooldown. That method tolerates a null timeline, so reaching it twice is
        // harmless.
        int totalSeconds = (int) (REFRESH_ACCOUNTS_COOLDOWN_MS / 1000);
        int[] remaining = {totalSeconds};
        refreshAccountsButton.setText(String.valueOf(remaining[0]));
        refreshCooldownTimeline = new Timeline(new KeyFrame(Duration.seconds(1), e -> {
            remaining[0]--;
            if (remaining[0] > 0) {
                refreshAccountsButton.setText(String.valueOf(remaining[0]));
            } else {
                stopRefreshCooldown();
            }
        }));
        refreshCooldownTimeline.setCycleCount(totalSeconds);
        refreshCooldownTimeline.setOnFinished(e -> stopRefreshCooldown());
        refreshCooldownTimeline.play();
    }

    private void stopRefreshCooldown() {
        if (refreshCooldownTimeline != null) {
            refreshCooldownTimeline.stop();
            refreshCooldownTimeline = null;
        }
        refreshAccountsButton.setText("");
        refreshAccountsButton.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        refreshAccountsButton.setDisable(false);
    }

    /**
     * Fetches the API accounts, restores their saved passwords, and merges them with local custom
     * accounts on the JavaFX thread.
     *
     * @param keepSelection if true, preserves the current combo-box selection
     */
    private void fetchAndMergeAccounts(boolean keepSelection) {
        List<Account> apiAccounts;
        try {
            apiAccounts = accountService.fetchAccountsFromApi();
        } catch (SessionExpiredException e) {
            log.warn("Session expired while fetching accounts");
            AuthService.getInstance().forceLogout();
            return;
        }

        // A null or empty API response leaves the current list and selection untouched.
        if (apiAccounts != null && !apiAccounts.isEmpty()) {

            // Load saved accounts from disk to pick up stored passwords
            List<Account> savedAccounts = accountService.loadAccounts();
            Map<String, String> savedPasswords = new HashMap<>();
            for (Account saved : savedAccounts) {
                // Only non-empty stored passwords are carried over, keyed by login.
                if (saved.getPassword() != null && !saved.getPassword().isEmpty()) {
                    savedPasswords.put(saved.getLogin(), saved.getPassword());
                }
            }

            // Merge saved passwords into the new API account list
            for (Account apiAcc : apiAccounts) {
                String savedPwd = savedPasswords.get(apiAcc.getLogin());
                if (savedPwd != null) {
                    apiAcc.setPassword(savedPwd);
                }
            }

            Platform.runLater(() -> {
                Set<String> apiLogins = new HashSet<>();
                for (Account a : apiAccounts) {
                    apiLogins.add(a.getLogin());
                }

                // Preserve local custom accounts that the API didn't return
                List<Account> merged = new ArrayList<>(apiAccounts);
                for (Account local : accounts) {
                    // API accounts come first, followed by local custom accounts the API did not
                    // return. An account flagged as from the API but missing from the new response
                    // is dropped.
                    if (!apiLogins.contains(local.getLogin()) && !local.isFromApi()) {
                        merged.add(local);
                    }
                }

                // The selection must be read before setAll, which replaces the items and drops the
                // current selection.
                Account selected = keepSelection ? accountComboBox.getSelectionModel().getSelectedItem() : null;
                accounts.setAll(merged);

                // Matching is by login because the merged list holds new Account objects. The
                // saved last-selected login is the fallback when nothing was selected.
                String targetLogin = (selected != null) ? selected.getLogin() : null;
                if (targetLogin == null || targetLogin.isEmpty()) {
                    targetLogin = App.getInstance().getAppConfig().getLastSelectedAccount();
                }

                if (targetLogin != null && !targetLogin.isEmpty()) {
                    for (Account a : accounts) {
                        if (a.getLogin().equals(targetLogin)) {
                            accountComboBox.getSelectionModel().select(a);
                            break;
                        }
                    }
                }

                // No saved selection matched → default to the first account
                if (accountComboBox.getSelectionModel().getSelectedItem() == null && !accounts.isEmpty()) {
                    accountComboBox.getSelectionModel().selectFirst();
                }

                log.info("Accounts merged: {} total", merged.size());
            });
        }
    }

    // ── Logout ───────────────────────────────────────────────────────────

    @FXML
    private void onLogoutClicked() {
        try {
            ConfirmDialogController controller = showModal(
                    "/fxml/confirm_dialog.fxml",
                    c -> c.setMessage(I18n.get("confirm.logout")));

            if (controller.isConfirmed()) {
                AuthService.getInstance().logout();
                log.info("User logged out, returning to login screen");
                App.getInstance().returnToLogin();
            }
        } catch (IOException e) {
            log.error("Failed to open confirm dialog", e);
        }
    }

    // ── News ─────────────────────────────────────────────────────────────

    /**
     * Loads a page of news async. Page 0 replaces the feed; later pages append. If more pages
     * exist, a Load More button is (re)added — it advances the page and appends.
     */
    private void loadNews(int page, boolean append) {
        // Only one feed load runs at a time. A call made while one is in flight is dropped, not
        // queued, and the flag is cleared only on the JavaFX thread when the fetch returns.
        if (newsLoading) {
            return;
        }
        newsLoading = true;
        // This is marked loaded as soon as a load starts, so reopening the tab never starts
        // another one. This holds even when this fetch later fails and shows the error
        // placeholder.
        newsLoaded = true;
        if (!append) {
            // Take the "new" threshold from the stored last-seen date for this load.
            freshThreshold = parseLastSeen(App.getInstance().getAppConfig().getLastSeenNewsDate());
            newestLoadedDate = null;
            showNewsPlaceholder(newsFeedContainer, I18n.get("news.loading"), false);
        } else {
            removeLoadMoreButton();
        }

        new Thread(() -> {
            PaginatedNewsDto data = newsService.fetchNews(page, NEWS_PAGE_SIZE);
            Platform.runLater(() -> {
                newsLoading = false;
                if (data == null) {
                    if (!append) {
                        showNewsPlaceholder(newsFeedContainer, I18n.get("news.error"), true);
                    }
                    return;
                }
                populateFeed(data, append);
            });
        }, "news-loader").start();
    }

    /** Renders a fetched page into the feed (replacing it, or appending) with staggered entrance
     *  animations, then re-adds the Load More button if more pages remain. */
    private void populateFeed(PaginatedNewsDto data, boolean append) {
        newsPage = data.getPage();
        newsTotalPages = data.getTotalPages();

        if (!append) {
            newsFeedContainer.getChildren().clear();
            // Stop any previous pulse timelines before dropping their cards.
            for (FeedCardRef ref : feedCards) {
                // The pulse timelines run indefinitely and hold their nodes. Clearing the
                // container alone would leave them running.
                if (ref.pulse != null) {
                    ref.pulse.stop();
                }
            }
            feedCards.clear();
        }

        List<NewsItemDto> items = data.getContent();
        // An empty first page shows the "empty" placeholder and stops. An empty appended page
        // falls through so the Load More rule below is still applied.
        if (items == null || items.isEmpty()) {
            if (!append) {
                showNewsPlaceholder(newsFeedContainer, I18n.get("news.empty"), false);
                return;
            }
        } else {
            int idx = 0;
            for (NewsItemDto item : items) {
                LocalDateTime created = item.getCreatedAt();
                if (created != null && (newestLoadedDate == null || created.isAfter(newestLoadedDate))) {
                    newestLoadedDate = created;
                }
                Node card = buildFeedCard(item);
                newsFeedContainer.getChildren().add(card);
                animateCardEntrance(card, idx++);
            }
        }

        // Load More while more pages remain server-side.
        if (newsPage < newsTotalPages - 1) {
            addLoadMoreButton();
        }
    }

    /** Builds a news feed card. Fresh posts get a "new" badge whose dot pulses and an extra
     *  highlight style; the card lifts on hover and opens the article on click. */
    private Node buildFeedCard(NewsItemDto item) {
        Label title = new Label(item.getTitle());
        title.getStyleClass().add("news-feed-title");
        title.setWrapText(true);
        title.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(title, Priority.ALWAYS);
        HBox titleRow = new HBox(10, title);
        titleRow.setAlignment(Pos.TOP_LEFT);

        // Fresh = posted after the persisted "last seen" date (null when never seen → everything).
        boolean fresh = item.getCreatedAt() != null
                && (freshThreshold == null || item.getCreatedAt().isAfter(freshThreshold));
        Node badge = null;
        Timeline pulse = null;
        if (fresh) {
            Region badgeDot = new Region();
            badgeDot.getStyleClass().add("news-badge-dot");
            Label badgeText = new Label(I18n.get("news.badge_new"));
            badgeText.getStyleClass().add("news-badge-text");
            HBox badgeChip = new HBox(6, badgeDot, badgeText);
            badgeChip.getStyleClass().add("news-new-badge");
            badgeChip.setAlignment(Pos.CENTER_LEFT);
            titleRow.getChildren().add(badgeChip);
            badge = badgeChip;

            // Pulse on the badge dot: it scales up and fades, then reverses, indefinitely.
            pulse = new Timeline(
                    new KeyFrame(Duration.ZERO,
                            new KeyValue(badgeDot.opacityProperty(), 1.0),
                            new KeyValue(badgeDot.scaleXProperty(), 1.0),
                            new KeyValue(badgeDot.scaleYProperty(), 1.0)),
                    new KeyFrame(Duration.seconds(0.9),
                            new KeyValue(badgeDot.opacityProperty(), 0.35, Interpolator.EASE_BOTH),
                            new KeyValue(badgeDot.scaleXProperty(), 1.6, Interpolator.EASE_BOTH),
                            new KeyValue(badgeDot.scaleYProperty(), 1.6, Interpolator.EASE_BOTH)));
            pulse.setAutoReverse(true);
            pulse.setCycleCount(Timeline.INDEFINITE);
            pulse.play();
        }

        Region dot = new Region();
        dot.getStyleClass().add("news-date-dot");
        Label date = new Label(FormatUtil.formatDateTime(item.getCreatedAt()));
        date.getStyleClass().add("news-feed-date");
        HBox meta = new HBox(8, dot, date);
        meta.setAlignment(Pos.CENTER_LEFT);

        Button more = new Button(I18n.get("news.more"));
        more.getStyleClass().add("news-more-btn");
        more.setOnAction(e -> openArticle(item.getId(), item.getCreatedAt()));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox actions = new HBox(spacer, more);
        actions.setAlignment(Pos.CENTER_RIGHT);

        VBox card = new VBox(10, titleRow, meta, actions);
        card.setFillWidth(true);
        card.getStyleClass().add("news-feed-card");
        if (fresh) {
            card.getStyleClass().add("news-feed-card-fresh");
        }
        card.setMaxWidth(Double.MAX_VALUE);
        card.setOnMouseClicked(e -> openArticle(item.getId(), item.getCreatedAt()));
        card.setOnMouseEntered(e -> liftCard(card, -4));
        card.setOnMouseExited(e -> liftCard(card, 0));
        feedCards.add(new FeedCardRef(item.getCreatedAt(), card, titleRow, badge, pulse));
        return card;
    }

    /** Smoothly lifts/settles a card vertically on hover. */
    private static void liftCard(Node card, double toY) {
        TranslateTransition t = new TranslateTransition(Duration.millis(140), card);
        t.setToY(toY);
        t.setInterpolator(Interpolator.EASE_BOTH);
        t.play();
    }

    /** Fades/slides a freshly-built card in with a small per-index stagger (capped at 500 ms). */
    private static void animateCardEntrance(Node node, int index) {
        // The start state is set before the delayed transition begins, so a card never flashes
        // fully visible during its stagger delay.
        node.setOpacity(0);
        node.setTranslateY(20);
        FadeTransition fade = new FadeTransition(Duration.millis(340), node);
        fade.setFromValue(0);
        fade.setToValue(1);
        TranslateTransition slide = new TranslateTransition(Duration.millis(340), node);
        slide.setFromY(20);
        slide.setToY(0);
        slide.setInterpolator(Interpolator.EASE_OUT);
        ParallelTransition pt = new ParallelTransition(node, fade, slide);
        // The stagger is 55 ms per card, capped at 500 ms. Card 0 starts at once, card 9 starts
        // after 495 ms, and card 10 and every later card start after 500 ms, so a long page does
        // not keep animating for seconds. 55L keeps the product in long arithmetic.
        pt.setDelay(Duration.millis(Math.min(index * 55L, 500)));
        pt.play();
    }

    /** Strips the fresh highlight from every card not newer than {@code threshold}: card style
     *  back to normal, badge removed, pulse stopped. */
    private void refreshFreshStates(LocalDateTime threshold) {
        for (FeedCardRef ref : feedCards) {
            // This uses the same freshness rule as buildFeedCard. Cards only ever lose the
            // highlight here; none are made fresh again.
            boolean stillFresh = ref.createdAt != null
                    && (threshold == null || ref.createdAt.isAfter(threshold));
            if (!stillFresh) {
                ref.card.getStyleClass().remove("news-feed-card-fresh");
                if (ref.pulse != null) {
                    ref.pulse.stop();
                }
                if (ref.badge != null) {
                    ref.titleRow.getChildren().remove(ref.badge);
                }
            }
        }
    }

    /**
     * Pre-loads News during startup: fetches the first page and builds the feed. If the newest post
     * is newer than the last-seen date and the main tour is completed, switches to the News tab.
     * A failed fetch leaves the UI untouched.
     */
    private void startupNewsCheck() {
        new Thread(() -> {
            PaginatedNewsDto data = newsService.fetchNews(0, NEWS_PAGE_SIZE);
            if (data == null) {
                return;
            }
            Platform.runLater(() -> {
                AppConfig cfg = App.getInstance().getAppConfig();
                freshThreshold = parseLastSeen(cfg.getLastSeenNewsDate());
                // populateFeed recomputes the newest date from this page.
                newestLoadedDate = null; // populateFeed derives it from this page
                LocalDateTime newest = maxCreatedAt(data.getContent());
                boolean hasFresh = newest != null
                        && (freshThreshold == null || newest.isAfter(freshThreshold));

                // This must be set before onNavNews runs below. Otherwise onNavNews sees
                // newsLoaded false and starts a second loadNews for the page that is being
                // rendered here.
                newsLoaded = true; // the feed is built now; suppress a duplicate load on nav
                // A new post only switches tabs once the first-run tour is done, so the News tab
                // never covers the tour. Both branches render the feed; only the tab switch
                // differs.
                if (hasFresh && cfg.isTourMainCompleted()) {
                    onNavNews();
                    populateFeed(data, false);
                } else {
                    populateFeed(data, false);
                }
            });
        }, "news-startup").start();
    }

    /** Advances the persisted "last seen" date to {@code seen} (only ever moves forward). */
    private void markNewsSeen(LocalDateTime seen) {
        if (seen == null) {
            return;
        }
        AppConfig cfg = App.getInstance().getAppConfig();
        LocalDateTime stored = parseLastSeen(cfg.getLastSeenNewsDate());
        // The stored date only moves forward, so opening an older post after a newer one leaves
        // the threshold at the newer date. toString writes ISO-8601, which parseLastSeen reads
        // back with LocalDateTime.parse.
        if (stored == null || seen.isAfter(stored)) {
            cfg.setLastSeenNewsDate(seen.toString());
            ConfigLoader.save(cfg);
        }
    }

    /** Parses a stored ISO-8601 date, or null when absent/corrupt (treated as "none seen"). */
    private static LocalDateTime parseLastSeen(String iso) {
        // A blank, missing or unparsable value is treated as "nothing seen", which makes every
        // dated post fresh.
        if (iso == null || iso.isBlank()) {
            return null;
        }
        try {
            return LocalDateTime.parse(iso);
        } catch (Exception e) {
            return null;
        }
    }

    /** The newest {@code createdAt} across a list of news items, or null when none carry a date. */
    private static LocalDateTime maxCreatedAt(List<NewsItemDto> items) {
        LocalDateTime max = null;
        if (items != null) {
            for (NewsItemDto item : items) {
                LocalDateTime c = item.getCreatedAt();
                if (c != null && (max == null || c.isAfter(max))) {
                    max = c;
                }
            }
        }
        return max;
    }

    /** Fetches and renders the full article for the given id into the article page. Also advances
     *  the persisted "last seen" date so this post is no longer highlighted. */
    private void openArticle(long id, LocalDateTime createdAt) {
        // This is set before the fetch starts so the completion check below can drop results for
        // an article the user has already left or replaced.
        openNewsId = id;
        markNewsSeen(createdAt);
        // Recompute the fresh set and clear highlights of cards that are now seen.
        freshThreshold = parseLastSeen(App.getInstance().getAppConfig().getLastSeenNewsDate());
        refreshFreshStates(freshThreshold);
        showNewsArticlePage();
        newsArticleContainer.getChildren().clear();
        showNewsPlaceholder(newsArticleContainer, I18n.get("news.loading"), false);
        // The scroll is reset here for the placeholder and again after rendering, so a long
        // previous article does not leave the view scrolled.
        newsArticleScroll.setVvalue(0);
        new Thread(() -> {
            NewsDto news = newsService.fetchNewsDetail(id);
            Platform.runLater(() -> {
                // openNewsId is a Long and id a primitive long, so the != unboxes and compares
                // values rather than references. The null check must come first, or unboxing a
                // null after onNewsBack would throw.
                if (openNewsId == null || openNewsId != id) {
                    return; // user navigated away before the fetch completed
                }
                newsArticleContainer.getChildren().clear();
                if (news == null) {
                    showNewsPlaceholder(newsArticleContainer, I18n.get("news.error"), true);
                    return;
                }
                renderArticle(news);
                newsArticleScroll.setVvalue(0);
            });
        }, "news-detail-loader").start();
    }

    private void renderArticle(NewsDto news) {
        Label title = new Label(news.getTitle());
        title.getStyleClass().add("news-article-title");
        title.setWrapText(true);
        title.setMaxWidth(Double.MAX_VALUE);

        Region dateDot = new Region();
        dateDot.getStyleClass().add("news-date-dot");
        Label date = new Label(I18n.get("news.published") + " " + FormatUtil.formatDateTime(news.getCreatedAt()));
        date.getStyleClass().add("news-article-date");
        HBox dateRow = new HBox(8, dateDot, date);
        dateRow.setAlignment(Pos.CENTER_LEFT);

        Region divider = new Region();
        divider.getStyleClass().add("news-article-divider");
        divider.setPrefHeight(2);
        divider.setMaxWidth(80);

        VBox header = new VBox(10, title, dateRow, divider);
        VBox content = HtmlRenderer.render(news.getContent());
        newsArticleContainer.getChildren().setAll(header, content);

        // Quick fade/rise-in when an article opens.
        newsArticleContainer.setOpacity(0);
        newsArticleContainer.setTranslateY(14);
        FadeTransition fade = new FadeTransition(Duration.millis(320), newsArticleContainer);
        fade.setFromValue(0);
        fade.setToValue(1);
        TranslateTransition slide = new TranslateTransition(Duration.millis(320), newsArticleContainer);
        slide.setFromY(14);
        slide.setToY(0);
        slide.setInterpolator(Interpolator.EASE_OUT);
        new ParallelTransition(newsArticleContainer, fade, slide).play();
    }

    private void showNewsPlaceholder(VBox container, String message, boolean error) {
        container.getChildren().clear();
        Label label = new Label(message);
        label.getStyleClass().add(error ? "news-placeholder-error" : "news-placeholder");
        label.setWrapText(true);
        container.getChildren().add(label);
    }

    /** Appends/refreshes the Load More button at the end of the feed. */
    private void addLoadMoreButton() {
        // Removing first keeps exactly one Load More button at the end of the feed.
        removeLoadMoreButton();
        Button loadMore = new Button(I18n.get("news.load_more"));
        loadMore.getStyleClass().add("news-load-more-btn");
        loadMore.setMaxWidth(Double.MAX_VALUE);
        loadMore.setOnAction(e -> loadNews(newsPage + 1, true));
        newsFeedContainer.getChildren().add(loadMore);
    }

    private void removeLoadMoreButton() {
        // The button is found by its style class, since no reference to it is kept.
        newsFeedContainer.getChildren().removeIf(n -> n.getStyleClass().contains("news-load-more-btn"));
    }

    /**
     * Fetches launcher configs, user info and API accounts on a background thread and applies
     * them on the JavaFX thread.
     */
    private void loadUserDataFromApi() {
        new Thread(() -> {
            AuthService authService = AuthService.getInstance();

            // Launcher configs are fetched before the account list; null switches to the fallback.
            List<LauncherConfigDto> configs;
            try {
                configs = launcherConfigService.fetchConfigs();
            } catch (SessionExpiredException e) {
                log.warn("Session expired while fetching launcher configs");
                authService.forceLogout();
                return;
            }
            // Configs are applied before user info is fetched. If the session expires while
            // fetching configs, this never runs, so configsResolved stays false and Play stays
            // disabled.
            Platform.runLater(() -> applyLauncherConfigs(configs));

            String username = authService.getUsername();
            // The server is asked for the name only when AuthService has none cached. An expired
            // session here forces a logout and skips the account fetch.
            if (username == null || username.isEmpty()) {
                try {
                    username = authService.fetchUserInfo();
                } catch (SessionExpiredException e) {
                    log.warn("Session expired while fetching user info");
                    authService.forceLogout();
                    return;
                }
            }

            final String finalUsername = username;
            Platform.runLater(() -> {
                if (finalUsername != null && !finalUsername.isEmpty()) {
                    usernameLabel.setText(finalUsername);
                    userBadge.setVisible(true);
                    userBadge.setManaged(true);
                }
            });

            // keepSelection is false on first load, so selection comes from the saved
            // last-selected login, falling back to the first account.
            fetchAndMergeAccounts(false);
        }, "api-data-loader").start();
    }

}
