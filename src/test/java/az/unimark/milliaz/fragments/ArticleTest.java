package az.unimark.milliaz.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Window;
import android.webkit.WebView;

import az.unimark.milliaz.AppTestBase;
import az.unimark.milliaz.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class ArticleTest extends AppTestBase {

    private NewsFragment openArticle(int position) throws Exception {
        launch();
        waitFor(() -> newsList().getCount() == 30);
        clickRow(newsList(), position);
        NewsFragment article = (NewsFragment) content();
        waitFor(() -> article.actionSave != null && article.actionSave.isVisible());
        return article;
    }

    @Test
    public void itemOpensArticleWithShareAndSave() throws Exception {
        NewsFragment article = openArticle(0);
        assertEquals("News 35", article.newsTitle.getText().toString());
        assertEquals("Cat 2", article.category.getText().toString());
        assertEquals("2026-11-35", article.date.getText().toString());
        assertTrue(shadowOf((WebView) article.full_text).getLastLoadDataWithBaseURL().data.contains("<p>Text 35</p>"));
        assertEquals("Comments: 0", article.comments_count.getText().toString());
        assertTrue(article.actionShare.isVisible());
        waitFor(() -> article.openGallery.getDrawable() != null);
    }
}
