/*
 * Singleton that fetches the launcher configuration list with a bearer token. Only status 200 is
 * accepted, and the body is read as a JSON array of config DTOs. Any other status becomes an
 * ApiException through createApiException, and transport or parsing failures go through
 * toNetworkException.
 */
package com.alvito.launcher.client;

import com.alvito.launcher.exception.ApiException;
import com.alvito.launcher.model.dto.response.LauncherConfigDto;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LauncherConfigClient extends ApiClient {

    private static final Logger log = LoggerFactory.getLogger(LauncherConfigClient.class);
    private static LauncherConfigClient instance;

    private LauncherConfigClient() {
    }

    /**
     * Lazily created, and synchronized so that concurrent first calls share one instance.
     */
    public static synchronized LauncherConfigClient getInstance() {
        if (instance == null) {
            instance = new LauncherConfigClient();
        }
        return instance;
    }

    public List<LauncherConfigDto> getConfigs(String accessToken) throws ApiException {
        try {
            HttpRequest request = newRequestBuilder()
                    .uri(URI.create(getBaseUrl() + "/launcher/configs"))
                    .header("Content-Type", "application/json")
                    .header("Authorization", "Bearer " + accessToken)
                    .timeout(Duration.ofSeconds(15))
                    .GET()
                    .build();

            HttpResponse<String> response = send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() != 200) {
                throw createApiException(response);
            }

            // Arrays.asList returns a fixed-size list backed by the array, so add or remove on the
            // result throws.
            return Arrays.asList(mapper.readValue(response.body(), LauncherConfigDto[].class));
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            log.error("Failed to fetch launcher configs from API", e);
            throw toNetworkException(e);
        }
    }
}
