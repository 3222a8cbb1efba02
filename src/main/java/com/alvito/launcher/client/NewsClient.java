/*
 * Singleton that reads news from the API without authentication: a paginated list, or one entry by
 * id. Each call sends a GET with a 15-second timeout and accepts only status 200, then maps the
 * body with the shared Jackson mapper. Any other status becomes an ApiException through
 * createApiException, and transport or parsing failures go through toNetworkException.
 */
package com.alvito.launcher.client;

import com.alvito.launcher.exception.ApiException;
import com.alvito.launcher.model.dto.response.NewsDto;
import com.alvito.launcher.model.dto.response.PaginatedNewsDto;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewsClient extends ApiClient {

    private static final Logger log = LoggerFactory.getLogger(NewsClient.class);
    private static NewsClient instance;

    private NewsClient() {
    }

    public static synchronized NewsClient getInstance() {
        if (instance == null) {
            instance = new NewsClient();
        }
        return instance;
    }

    /**
     * page and size go into the query string unchecked. For example, page 2 and size 10 request
     * /news?page=2&size=10, and the server decides how out-of-range values are handled.
     */
    public PaginatedNewsDto getNews(int page, int size) throws ApiException {
        try {
            HttpRequest request = newRequestBuilder()
                    .uri(URI.create(getBaseUrl() + "/news?page=" + page + "&size=" + size))
                    .header("Content-Type", "application/json")
                    .timeout(Duration.ofSeconds(15))
                    .GET()
                    .build();

            HttpResponse<String> response = send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() != 200) {
                throw createApiException(response);
            }

            return mapper.readValue(response.body(), PaginatedNewsDto.class);
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            log.error("Failed to fetch news from API", e);
            throw toNetworkException(e);
        }
    }

    /**
     * The id is appended to the path, so id 42 requests /news/42. A missing entry typically comes
     * back as 404 and becomes NOT_FOUND.
     */
    public NewsDto getNewsById(long id) throws ApiException {
        try {
            HttpRequest request = newRequestBuilder()
                    .uri(URI.create(getBaseUrl() + "/news/" + id))
                    .header("Content-Type", "application/json")
                    .timeout(Duration.ofSeconds(15))
                    .GET()
                    .build();

            HttpResponse<String> response = send(request, HttpResponse.BodyHandlers.ofString());

            if (response.statusCode() != 200) {
                throw createApiException(response);
            }

            return mapper.readValue(response.body(), NewsDto.class);
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            // SLF4J treats the trailing exception argument as the throwable, so the id fills the
            // placeholder and the stack trace is logged.
            log.error("Failed to fetch news entry {} from API", id, e);
            throw toNetworkException(e);
        }
    }
}
