/*
 * Sends the sign-in requests through one private call method: password login, token refresh, user
 * info, logout and the browser device-code flow. call writes the body as JSON or sends none, adds
 * the bearer header only when a token is given, treats any 2xx as success and returns the parsed
 * JSON tree. The public methods convert that tree into AuthResponseDto or DeviceCodeResponseDto,
 * or read status and an optional session into AuthService.DeviceFlowStatus. On a non-2xx answer,
 * the base class's ApiException is rebuilt with the body's textual code when there is one, and
 * other failures are logged and become the base class's network exception.
 */
package com.alvito.launcher.client;

import com.alvito.launcher.exception.ApiException;
import com.alvito.launcher.model.dto.response.AuthResponseDto;
import com.alvito.launcher.model.dto.response.DeviceCodeResponseDto;
import com.alvito.launcher.service.auth.AuthService;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lazily created singleton for the sign-in calls. Unlike the other clients, the "code" of an
 * error body (such as 2FA_REQUIRED) becomes the exception's code.
 */
public class AuthClient extends ApiClient {

    private static final Logger log = LoggerFactory.getLogger(AuthClient.class);
    /**
     * Created lazily by the synchronized getInstance and then reused by every caller.
     */
    private static AuthClient instance;

    private AuthClient() {
    }

    public static synchronized AuthClient getInstance() {
        if (instance == null) {
            instance = new AuthClient();
        }
        return instance;
    }

    /**
     * @param twoFactorCode null until the server has asked for it
     */
    public AuthResponseDto login(String email, String password, String twoFactorCode) throws ApiException {
        // A HashMap is used because twoFactorCode may be null, and Map.of would throw on a null
        // value.
        Map<String, String> body = new HashMap<>();
        body.put("email", email);
        body.put("password", password);
        body.put("twoFactorCode", twoFactorCode);
        // convertValue maps the JSON tree straight into the DTO, and the DTO's ignoreUnknown drops
        // fields it does not declare.
        return mapper.convertValue(post("/auth/login", body, null), AuthResponseDto.class);
    }

    public AuthResponseDto refresh(String refreshToken) throws ApiException {
        // A null refreshToken makes Map.of throw a NullPointerException here, before call's catch
        // could turn it into an ApiException.
        return mapper.convertValue(post("/auth/refresh", Map.of("refreshToken", refreshToken), null),
                AuthResponseDto.class);
    }

    /**
     * The signed-in user's email and username.
     */
    public AuthResponseDto getUserInfo(String accessToken) throws ApiException {
        // A GET with no body, so call sends noBody; the token is the only credential.
        return mapper.convertValue(call("GET", "/auth/me", null, accessToken), AuthResponseDto.class);
    }

    public void logout(String accessToken) throws ApiException {
        // The returned JSON is ignored; only a failing status matters, and it surfaces as an
        // ApiException.
        post("/auth/logout", null, accessToken);
    }

    public DeviceCodeResponseDto requestDeviceCode() throws ApiException {
        // Requested with neither a token nor a body.
        return mapper.convertValue(post("/auth/device/code", null, null), DeviceCodeResponseDto.class);
    }

    public AuthService.DeviceFlowStatus pollDeviceToken(String deviceCode) throws ApiException {
        JsonNode node = post("/auth/device/token", Map.of("deviceCode", deviceCode), null);
        // hasNonNull gives null both for a missing session and for a JSON null one, as in a poll
        // that has not completed.
        AuthResponseDto session = node.hasNonNull("session")
                ? mapper.convertValue(node.get("session"), AuthResponseDto.class) : null;
        // When status is missing, path().asText() gives an empty string, which matches neither
        // isCompleted nor isExpired.
        return new AuthService.DeviceFlowStatus(node.path("status").asText(), session);
    }

    private JsonNode post(String path, Object body, String accessToken) throws ApiException {
        return call("POST", path, body, accessToken);
    }

    /**
     * Sends one request and returns the answer's JSON (an empty object for an empty body).
     */
    private JsonNode call(String method, String path, Object body, String accessToken) throws ApiException {
        try {
            // The body is serialized inside the try, so a serialization failure is reported the
            // same way as a network failure.
            HttpRequest.Builder builder = newRequestBuilder()
                    .uri(URI.create(getBaseUrl() + path))
                    .header("Content-Type", "application/json")
                    .timeout(Duration.ofSeconds(15))
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body)));
            // Login, refresh and the device-flow calls pass null, so they go out without an
            // Authorization header.
            if (accessToken != null) {
                builder.header("Authorization", "Bearer " + accessToken);
            }

            HttpResponse<String> response = send(builder.build(), HttpResponse.BodyHandlers.ofString());

            // Integer division maps 200 to 299 onto 2, so any 2xx is success; for example, 204 /
            // 100 = 2.
            if (response.statusCode() / 100 != 2) {
                ApiException e = createApiException(response);
                // The error body is parsed again only for its code; {"code":"2FA_REQUIRED"} keeps
                // the base exception's status and message but takes 2FA_REQUIRED as its code.
                String code = serverCode(response.body());
                throw code != null ? new ApiException(e.getStatusCode(), code, e.getMessage()) : e;
            }

            String text = response.body();
            // A null or blank body becomes an empty object, so callers can use path or get without
            // checking for null.
            return text == null || text.isBlank() ? mapper.createObjectNode() : mapper.readTree(text);
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            log.error("Auth request {} {} failed", method, path, e);
            throw toNetworkException(e);
        }
    }

    /**
     * Returns null for a missing or non-text code and for a body that is not JSON, and in those
     * cases the base exception is thrown unchanged.
     */
    private String serverCode(String json) {
        try {
            JsonNode code = mapper.readTree(json).get("code");
            return code != null && code.isTextual() ? code.asText() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
