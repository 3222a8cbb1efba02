package com.alvito.launcher.service.auth;

import com.alvito.launcher.App;
import com.alvito.launcher.client.AuthClient;
import com.alvito.launcher.config.ConfigPaths;
import com.alvito.launcher.config.LauncherConstants;
import com.alvito.launcher.exception.ApiException;
import com.alvito.launcher.exception.AuthException;
import com.alvito.launcher.exception.SessionExpiredException;
import com.alvito.launcher.model.dto.response.AuthResponseDto;
import com.alvito.launcher.util.JsonUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the signed-in session, in memory and in the session file, and runs sign-in, token refresh
 * and logout. Its construction logs nothing at WARN or ERROR, because RemoteLogService reaches it
 * from inside logging.
 */
public class AuthService {

    private static final Logger log = LoggerFactory.getLogger(AuthService.class);
    private static AuthService instance;

    private final AuthClient authClient = AuthClient.getInstance();
    private volatile AuthResponseDto session;

    /**
     * One poll of the browser sign-in; session is set once the status is COMPLETED.
     */
    public record DeviceFlowStatus(String status, AuthResponseDto session) {
        public boolean isCompleted() {
            return "COMPLETED".equals(status);
        }

        public boolean isExpired() {
            return "EXPIRED".equals(status);
        }
    }

    private AuthService() {
    }

    public static synchronized AuthService getInstance() {
        if (instance == null) {
            instance = new AuthService();
        }
        return instance;
    }

    /**
     * Reads the stored session back.
     *
     * @return true when a session was found, so the login dialog can be skipped
     */
    public boolean loadSession() {
        Path file = ConfigPaths.getAuthSessionFile();
        if (!Files.exists(file)) {
            return false;
        }
        try {
            AuthResponseDto stored = JsonUtil.fromJson(Files.readString(file), AuthResponseDto.class);
            if (stored.getAccessToken() == null) {
                return false;
            }
            session = stored;
            log.info("Session restored for {}", stored.getEmail());
            return true;
        } catch (IOException e) {
            log.error("Failed to read stored session", e);
            return false;
        }
    }

    /**
     * Signs in with email and password, and the 2FA code once the server has asked for it.
     *
     * @throws AuthException with the server's code, or a network code
     */
    public void login(String email, String password, String twoFactorCode) throws AuthException {
        try {
            setSession(authClient.login(email, password, twoFactorCode));
            log.info("Logged in as {}", email);
        } catch (ApiException e) {
            throw toAuthException(e);
        }
    }

    /**
     * Starts a browser sign-in.
     *
     * @return the device code to show in the browser page and to poll with
     */
    public String initDeviceFlow() throws AuthException {
        try {
            return authClient.requestDeviceCode().getDeviceCode();
        } catch (ApiException e) {
            throw toAuthException(e);
        }
    }

    public String getDeviceFlowLoginUrl(String deviceCode) {
        return LauncherConstants.WEB_BASE_URL + "/device?code=" + deviceCode;
    }

    public DeviceFlowStatus checkDeviceFlowStatus(String deviceCode) throws AuthException {
        try {
            return authClient.pollDeviceToken(deviceCode);
        } catch (ApiException e) {
            throw toAuthException(e);
        }
    }

    public void completeDeviceFlowLogin(AuthResponseDto newSession) {
        setSession(newSession);
        log.info("Logged in through the browser as {}", newSession.getEmail());
    }

    public String getAccessToken() {
        AuthResponseDto current = session;
        return current != null ? current.getAccessToken() : null;
    }

    public String getUsername() {
        AuthResponseDto current = session;
        return current != null ? current.getUsername() : null;
    }

    public String getEmail() {
        AuthResponseDto current = session;
        return current != null ? current.getEmail() : null;
    }

    /**
     * Swaps in a new session for the stored refresh token.
     *
     * @return false when there is no session or the server refused the refresh token
     */
    public synchronized boolean refreshToken() {
        AuthResponseDto current = session;
        if (current == null || current.getRefreshToken() == null) {
            return false;
        }
        try {
            setSession(authClient.refresh(current.getRefreshToken()));
            log.info("Access token refreshed");
            return true;
        } catch (ApiException e) {
            log.warn("Token refresh failed: {}", e.getMessage());
            return false;
        }
    }

    /**
     * Asks the server for the username, refreshing the token once on 401.
     *
     * @return the username, or null when the server could not be reached
     * @throws SessionExpiredException when the session is gone and a refresh cannot save it
     */
    public String fetchUserInfo() {
        if (getAccessToken() == null) {
            throw new SessionExpiredException();
        }
        try {
            return storeUsername(authClient.getUserInfo(getAccessToken()));
        } catch (ApiException e) {
            if (e.isUnauthorized()) {
                if (refreshToken()) {
                    try {
                        return storeUsername(authClient.getUserInfo(getAccessToken()));
                    } catch (ApiException retryEx) {
                        log.error("Retry failed after token refresh", retryEx);
                    }
                }
                throw new SessionExpiredException();
            }
            log.error("Failed to fetch user info", e);
            return null;
        }
    }

    /**
     * Tells the server and forgets the session.
     */
    public void logout() {
        String accessToken = getAccessToken();
        if (accessToken != null) {
            try {
                authClient.logout(accessToken);
            } catch (ApiException e) {
                log.info("Server logout failed: {}", e.getMessage());
            }
        }
        clearSession();
    }

    public void forceLogout() {
        forceLogout(null);
    }

    /**
     * Forgets the session and returns to the login dialog with {@code message}. Called from
     * worker threads, so the window change runs on the FX thread.
     */
    public void forceLogout(String message) {
        log.info("Forced logout: {}", message);
        clearSession();
        Platform.runLater(() -> App.getInstance().returnToLogin(message));
    }

    private String storeUsername(AuthResponseDto info) {
        AuthResponseDto current = session;
        if (current != null) {
            current.setUsername(info.getUsername());
        }
        return info.getUsername();
    }

    private void setSession(AuthResponseDto newSession) {
        session = newSession;
        try {
            Path file = ConfigPaths.getAuthSessionFile();
            Files.createDirectories(file.getParent());
            Files.writeString(file, JsonUtil.toJson(newSession));
        } catch (IOException e) {
            log.error("Failed to store session", e);
        }
    }

    private void clearSession() {
        session = null;
        try {
            Files.deleteIfExists(ConfigPaths.getAuthSessionFile());
        } catch (IOException e) {
            log.error("Failed to delete stored session", e);
        }
    }

    private static AuthException toAuthException(ApiException e) {
        return new AuthException(e.getStatusCode(), e.getCode(), e.getMessage());
    }
}
