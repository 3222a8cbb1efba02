package com.alvito.launcher.service.news;

import com.alvito.launcher.client.NewsClient;
import com.alvito.launcher.exception.ApiException;
import com.alvito.launcher.model.dto.response.NewsDto;
import com.alvito.launcher.model.dto.response.PaginatedNewsDto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * News service:
 * - Fetch news banners (paginated)
 * - Fetch news detail by ID
 */
public class NewsService {

    private static final Logger log = LoggerFactory.getLogger(NewsService.class);

    private final NewsClient newsClient;

    public NewsService() {
        // Every NewsService instance uses the same shared NewsClient.
        this.newsClient = NewsClient.getInstance();
    }

    /**
     * Fetch news banner list, returns null on failure.
     */
    public PaginatedNewsDto fetchNews(int page, int size) {
        try {
            return newsClient.getNews(page, size);
        } catch (ApiException e) {
            log.error("Failed to fetch news (page={}, size={})", page, size, e);
            return null;
        }
    }

    /**
     * Fetch news detail, returns null on failure.
     */
    public NewsDto fetchNewsDetail(long id) {
        try {
            return newsClient.getNewsById(id);
        } catch (ApiException e) {
            log.error("Failed to fetch news detail (id={})", id, e);
            return null;
        }
    }
}
