/*
 * Checks NewsService against the backend TestEnv starts: with size 20, page 0 is full and sorted
 * newest first, page 1 holds the remaining five, an unknown id gives null, and one article's HTML
 * body, passed through HtmlRenderer, yields styled JavaFX nodes in document order. The page counts
 * together mean 25 articles are served: 20 + 5, and ceil(25 / 20) = 2 pages.
 */
package com.alvito.launcher.service.news;

import com.alvito.launcher.TestEnv;
import com.alvito.launcher.model.dto.response.NewsDto;
import com.alvito.launcher.model.dto.response.NewsItemDto;
import com.alvito.launcher.model.dto.response.PaginatedNewsDto;
import com.alvito.launcher.ui.HtmlRenderer;

import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.alvito.launcher.TestEnv.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** News: pages newest first, an article by id, and its body rendered to nodes. */
class NewsServiceTest {

    private final NewsService news = new NewsService();

    @BeforeAll
    static void start() throws Exception {
        TestEnv.start();
    }

    @Test
    void pagesArticlesAndRendersTheBody() throws Exception {
        PaginatedNewsDto first = news.fetchNews(0, 20);
        assertEquals(20, first.getContent().size());
        assertEquals(2, first.getTotalPages());
        NewsItemDto newest = first.getContent().get(0);
        // Strictly after, so the two newest articles must not share a timestamp.
        assertTrue(newest.getCreatedAt().isAfter(first.getContent().get(1).getCreatedAt()));
        assertEquals(5, news.fetchNews(1, 20).getContent().size());
        // A missing article comes back as null rather than as an exception.
        assertNull(news.fetchNewsDetail(999));

        NewsDto article = news.fetchNewsDetail(newest.getId());
        assertEquals(newest.getTitle(), article.getTitle());
        VBox body = fx(() -> HtmlRenderer.render(article.getContent()));
        // Each top-level node is identified by its first style class, so the renderer must put the
        // block class first in the list.
        List<String> classes = body.getChildren().stream()
                .map(n -> n.getStyleClass().get(0)).collect(Collectors.toList());
        assertEquals(List.of("news-h2", "news-p", "news-list", "news-p"), classes);
        // The third block is the list, a VBox with one child per item: three here.
        assertEquals(3, ((VBox) body.getChildren().get(2)).getChildren().size());
        TextFlow paragraph = (TextFlow) body.getChildren().get(1);
        // The bold run must be its own Text node, made bold by an inline style rather than by a
        // style class.
        assertTrue(paragraph.getChildren().stream().anyMatch(n -> n instanceof Text t
                && t.getText().equals("this Friday") && t.getStyle().contains("bold")));
        // orElseThrow fails the test when the last paragraph holds no Hyperlink.
        Node link = ((TextFlow) body.getChildren().get(3)).getChildren().stream()
                .filter(n -> n instanceof Hyperlink).findFirst().orElseThrow();
        assertEquals("our site", ((Hyperlink) link).getText());
    }
}
