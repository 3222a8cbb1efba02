/*
 * Calls the accounts endpoints for a signed-in user: it fetches one page of the user's game
 * accounts and checks a login and password pair. Both methods build a request with the caller's
 * bearer token and a 15-second timeout, and send it through the base class. A status other than
 * 200 becomes the base class's ApiException, and the body is parsed with the shared mapper. Any
 * other exception, from building, sending or parsing, is logged and rethrown as the base class's
 * network exception.
 */
package com.alvito.launcher.client;

import com.alvito.launcher.exception.ApiException;
import com.alvito.launcher.model.dto.response.PaginatedAccountDto;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lazily created singleton for the user's game accounts.
 */
public class AccountClient extends ApiClient {

    private static final Logger log = LoggerFactory.getLogger(AccountClient.class);
    /**
     * Set on the first getInstance call and kept afterwards; getInstance is synchronized, so two
     * threads calling it at once cannot each create an instance.
     */
    private static AccountClient instance;

    private AccountClient() {
    }

    public static synchronized AccountClient getInstance() {
        if (instance == null) {
            instance = new AccountClient();
        }
        return instance;
    }

    /**
     * One page of the user's game accounts. A 401 arrives as an ApiException that isUnauthorized.
     */
    public PaginatedAccountDto getAccounts(String accessToken, int page, int size) throws ApiException {
        try {
            // page and size go straight into the query string as ints, so page 0 and size 20 give
            // /accounts?page=0&size=20.
            HttpRequest request = newRequestBuilder()
                    .uri(URI.create(getBaseUrl() + "/accounts?page=" + page + "&size=" + size))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + accessToken)
                    .timeout(Duration.ofSeconds(15))
                    .GET()
                    .build();

            HttpResponse<String> response = send(request, HttpResponse.BodyHandlers.ofString());

            // Only 200 counts as success here, so another 2xx status such as 204 also becomes an
            // ApiException.
            if (response.statusCode() != 200) {
                throw createApiException(response);
            }

            return mapper.readValue(response.body(), PaginatedAccountDto.class);
        } catch (ApiException e) {
            // Rethrown as it is, so the catch-all below does not rewrap the status-bearing
            // exception as a network one.
            throw e;
        } catch (Exception e) {
            log.error("Failed to fetch accounts from API", e);
            throw toNetworkException(e);
        }
    }

    /**
     * Whether the user's game account {@code login} has {@code password}.
     */
    public boolean verifyCredentials(String accessToken, String login, String password) throws ApiException {
        try {
            // Map.of rejects null values, so a null login or password throws here and is reported
            // through the catch-all as a network exception.
            String body = mapper.writeValueAsString(Map.of("login", login, "password", password));
            HttpRequest request = newRequestBuilder()
                    .uri(URI.create(getBaseUrl() + "/accounts/verify"))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + accessToken)
                    .timeout(Duration.ofSeconds(15))
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();

            HttpResponse<String> response = send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() != 200) {
                throw createApiException(response);
            }

            // path gives a missing node instead of null, so a body with no valid field answers
            // false rather than throwing.
            return mapper.readTree(response.body()).path("valid").asBoolean(false);
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            log.error("Failed to verify account credentials", e);
            throw toNetworkException(e);
        }
    }
}
