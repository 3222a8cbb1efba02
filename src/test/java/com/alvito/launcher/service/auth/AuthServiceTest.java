/*
 * Drives AuthService against the stub backend. It covers the browser device-code sign-in from code
 * to stored session, code expiry, refreshing an expired access token, session expiry when the
 * refresh fails, and logout. AuthService is a singleton shared with other tests, so each test sets
 * up the session it needs first.
 */
package com.alvito.launcher.service.auth;

import com.alvito.launcher.TestEnv;
import com.alvito.launcher.config.ConfigPaths;
import com.alvito.launcher.exception.SessionExpiredException;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Browser sign-in and session upkeep against the backend stand-in. */
class AuthServiceTest {

    private final AuthService auth = AuthService.getInstance();

    @BeforeAll
    static void start() throws Exception {
        TestEnv.start();
    }

    @Test
    void browserSignInCompletesOnceThePageApprovesTheCode() throws Exception {
        String code = auth.initDeviceFlow();
        String url = auth.getDeviceFlowLoginUrl(code);
        // The sign-in page URL is the web base URL plus /device, with the code as query parameter.
        assertEquals(TestEnv.stub.baseUrl() + "/device?code=" + code, url);
        AuthService.DeviceFlowStatus pending = auth.checkDeviceFlowStatus(code);
        // Before the page approves it, the code is neither completed nor expired.
        assertFalse(pending.isCompleted() || pending.isExpired());

        HttpClient http = HttpClient.newHttpClient();
        // Opening the page as a browser would must succeed before the form is posted.
        assertEquals(200, http.send(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.discarding()).statusCode());
        // Posting the form with the sample credentials approves the code, as a user signing in on
        // the page would.
        http.send(HttpRequest.newBuilder(URI.create(TestEnv.stub.baseUrl() + "/device"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString("code=" + code + "&email=player%40example.com&password=secret123"))
                .build(), HttpResponse.BodyHandlers.discarding());

        AuthService.DeviceFlowStatus status = auth.checkDeviceFlowStatus(code);
        assertTrue(status.isCompleted());
        auth.completeDeviceFlowLogin(status.session());
        assertEquals("player@example.com", auth.getEmail());
        // Completing the flow stores the session, so its access token appears in the session file.
        assertTrue(Files.readString(ConfigPaths.getAuthSessionFile()).contains(status.session().getAccessToken()));

        // A 200 ms lifetime and a 400 ms sleep make the code expire. The lifetime is reset in
        // finally so later flows get five minutes again.
        TestEnv.stub.setDeviceCodeLifetime(Duration.ofMillis(200));
        try {
            String expiring = auth.initDeviceFlow();
            Thread.sleep(400);
            assertTrue(auth.checkDeviceFlowStatus(expiring).isExpired());
        } finally {
            TestEnv.stub.setDeviceCodeLifetime(Duration.ofMinutes(5));
        }
    }

    @Test
    void expiredAccessTokenIsRefreshedOnceElseTheSessionExpires() throws Exception {
        TestEnv.login("player@example.com");
        String stored = Files.readString(ConfigPaths.getAuthSessionFile());
        String access = auth.getAccessToken();
        // Only the access token is replaced, with "expired"; the refresh token stays valid, so the
        // next API call has to refresh.
        Files.writeString(ConfigPaths.getAuthSessionFile(), stored.replace(access, "expired"));
        assertTrue(auth.loadSession());

        // The fetch succeeds through a refresh, which stores a new token that differs from both
        // the original and the fake one.
        assertEquals(2, new AccountService().fetchAccountsFromApi().size());
        String refreshed = auth.getAccessToken();
        assertFalse(refreshed.equals("expired") || refreshed.equals(access));
        assertTrue(Files.readString(ConfigPaths.getAuthSessionFile()).contains(refreshed));

        // With both tokens unknown, the refresh fails as well, and API calls throw
        // SessionExpiredException.
        Files.writeString(ConfigPaths.getAuthSessionFile(), "{\"accessToken\":\"gone\",\"refreshToken\":\"gone\"}");
        assertTrue(auth.loadSession());
        assertThrows(SessionExpiredException.class, () -> new AccountService().fetchAccountsFromApi());
        assertThrows(SessionExpiredException.class, auth::fetchUserInfo);

        TestEnv.login("player@example.com");
        // Logout clears the token in memory and deletes the session file.
        auth.logout();
        assertNull(auth.getAccessToken());
        assertFalse(Files.exists(ConfigPaths.getAuthSessionFile()));
    }
}
