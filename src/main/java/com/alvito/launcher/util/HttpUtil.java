package com.alvito.launcher.util;

import com.alvito.launcher.config.LauncherConstants;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Plain HTTP GETs outside the backend API (patch manifest, server status).
 */
public final class HttpUtil {

    /**
     * Sent as X-User-Agent with every launcher request.
     */
    public static final String USER_AGENT = "OdiumWorldLauncher/" + LauncherConstants.LAUNCHER_VERSION;

    private static final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private HttpUtil() {}

    /**
     * Fetches the body of {@code url} as text.
     *
     * @throws IOException on a network failure or any status other than 200
     */
    public static String getString(String url) throws IOException, InterruptedException {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("X-User-Agent", USER_AGENT)
                .timeout(Duration.ofSeconds(30))
                .GET()
                .build();
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IOException("HTTP " + response.statusCode() + " for " + url);
        }
        return response.body();
    }
}
