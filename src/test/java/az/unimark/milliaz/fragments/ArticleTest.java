/*
 * Tests the article screens. A main-feed row opens a NewsFragment filled from the served item,
 * with share, save, ad and gallery; saving writes <id>.txt and an entry in news_list.txt in the
 * app's news directory. The favourites list opens a SavedNews, which still works with the network
 * gone. Helpers open an article and wait for its save action, send menu selections straight to the
 * activity and read the saved files back.
 */
package az.unimark.milliaz.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import az.unimark.milliaz.AppTestBase;
import az.unimark.milliaz.R;
import az.unimark.milliaz.utils.Utils;

import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class ArticleTest extends AppTestBase {

    private NewsFragment openArticle(int position) throws Exception {
        if (activity == null) {
            launch();
        }
        // 30 rows is the first page of the 35 served items.
        waitFor(() -> newsList() != null && newsList().getCount() == 30);
        clickRow(newsList(), position);
        NewsFragment article = (NewsFragment) content();
        // A visible save action is taken as the sign that the article's answer has arrived and
        // been shown.
        waitFor(() -> article.actionSave != null && article.actionSave.isVisible());
        return article;
    }

    private void select(int itemId) {
        // The selection goes straight to onMenuItemSelected with a fake item, bypassing the
        // options menu views; only the item id is used.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(itemId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The ids in news_list.txt, in order. */
    private String favourites() throws Exception {
        File list = new File(Utils.getNewsDirectory(activity), "news_list.txt");
        // news_list.txt holds a JSON array of objects that each carry an id; the ids are joined
        // with commas in file order.
        JSONArray ja = new JSONArray(new String(Files.readAllBytes(list.toPath()), "UTF-8"));
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < ja.length(); i++) {
            ids.append(i > 0 ? "," : "").append(ja.getJSONObject(i).getString("id"));
        }
        return ids.toString();
    }

    private boolean saved(String id) {
        return new File(Utils.getNewsDirectory(activity), id + ".txt").exists();
    }

    private int icon(MenuItem item) {
        // An icon is identified by the drawable resource it was created from.
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    /** Whether the view has a visible area once the screen is laid out. */
    private boolean onScreen(View view) {
        // Idling first lets a pending layout run; before it the visible rect can be empty.
        shadowOf(Looper.getMainLooper()).idle();
        return view.getGlobalVisibleRect(new Rect());
    }

    /** Saves the articles at these places of the main feed, then opens the favourites. */
    private void saveAndOpenFavourites(int... positions) throws Exception {
        for (int position : positions) {
            openArticle(position);
            select(R.id.save_news);
            // back returns to the main feed, so the next position is clicked in that list.
            back();
        }
        click(R.id.show_fav);
    }

    @Test
    public void itemOpensArticleWithShareSaveAndAd() throws Exception {
        // Row 0 is the newest item, News 35: odd, so Cat 2, with 35 % 5 = 0 comments and 35 * 7 %
        // 36 = 29 views.
        NewsFragment article = openArticle(0);
        assertEquals("News 35", article.newsTitle.getText().toString());
        assertEquals("Cat 2", article.category.getText().toString());
        assertEquals("2026-11-35", article.date.getText().toString());
        assertTrue(shadowOf(article.full_text).getLastLoadDataWithBaseURL().data.contains("<p>Text 35</p>"));
        assertEquals("Comments: 0", article.comments_count.getText().toString());
        assertEquals("Views: 29", article.views_count.getText().toString());
        assertTrue(article.actionShare.isVisible());
        // ic_del_fav shows while the article is not saved; after a save the icon becomes
        // ic_add_fav, as the next test checks.
        assertEquals(R.drawable.ic_del_fav, icon(article.actionSave));
        assertTrue(activity.findViewById(R.id.adView) instanceof PublisherAdView);
        assertTrue(onScreen(article.newsTitle));
        // The FullNews screen name is in the run's first EasyTracker log.
        assertTrue(ShadowLog.getLogsForTag("EasyTracker").get(0).msg.contains("&cd=FullNews"));
        waitFor(() -> article.openGallery.getDrawable() != null);
    }

    @Test
    public void unknownArticleShowsNothingToShareOrSave() throws Exception {
        launch();
        waitFor(() -> newsList().getCount() == 30);
        // With only 3 items served after the feed has loaded, row 0 (id 35) is unknown to the
        // service, so the article stays empty and cannot be saved.
        serve(3);
        clickRow(newsList(), 0);
        settle();
        NewsFragment article = (NewsFragment) content();
        assertFalse(article.actionSave.isVisible());
        assertEquals("", article.newsTitle.getText().toString());

        back();
        // The answer for row 1 only comes after back, and the test checks that the feed stays the
        // content.
        answerLate("{\"result\":{\"title\":\"Late\"}}", () -> clickRow(newsList(), 1), this::back);
        assertTrue(content() instanceof NewsListFragment);
    }

    @Test
    public void saveAndUnsaveTwiceKeepsFilesAndIconInStep() throws Exception {
        NewsFragment article = openArticle(0);
        // Two rounds show the toggle can repeat: save writes 35.txt and lists it, and unsave
        // removes both and swaps the icon back.
        for (int round = 0; round < 2; round++) {
            select(R.id.save_news);
            assertTrue(saved("35"));
            assertEquals("35", favourites());
            assertEquals(R.drawable.ic_add_fav, icon(article.actionSave));
            select(R.id.save_news);
            assertFalse(saved("35"));
            assertEquals("", favourites());
            assertEquals(R.drawable.ic_del_fav, icon(article.actionSave));
        }
    }

    @Test
    public void savingWithoutStorageOnlyToasts() throws Exception {
        // Storage is removed before the article opens; the test then expects the no_sdcard toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        openArticle(0);
        select(R.id.save_news);
        assertEquals(activity.getString(R.string.no_sdcard), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favouritesOpenTheSavedArticleOffline() throws Exception {
        launch();
        // Saves News 35, then News 34, so the favourites list holds both.
        saveAndOpenFavourites(0, 1);
        assertTrue(content() instanceof FavoriteListFragment);
        assertEquals(2, newsList().getCount());
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        service.stop();
        // The network is cut and the service stopped first, so row 1 (News 34) can only be shown
        // from its saved file.
        clickRow(newsList(), 1);
        SavedNews saved = (SavedNews) content();
        assertEquals("News 34", saved.newsTitle.getText().toString());
        assertTrue(shadowOf(saved.full_text).getLastLoadDataWithBaseURL().data.contains("<p>Text 34</p>"));
        assertEquals(R.drawable.ic_add_fav, icon(saved.actionSave));
        assertTrue(onScreen(saved.newsTitle));
    }

    @Test
    public void unsavingFromTheSavedViewKeepsTheOtherFavourites() throws Exception {
        launch();
        saveAndOpenFavourites(0, 1);
        clickRow(newsList(), 0);
        SavedNews saved = (SavedNews) content();
        select(R.id.save_news);
        assertEquals("34", favourites());
        select(R.id.save_news);
        // Saving again appends 35 after 34 in news_list.txt.
        assertEquals("34,35", favourites());
        assertEquals(R.drawable.ic_add_fav, icon(saved.actionSave));
        select(R.id.save_news);
        assertEquals("34", favourites());
        // Only 35.txt is removed; 34.txt stays.
        assertTrue(saved("34"));
        assertFalse(saved("35"));
        assertEquals(R.drawable.ic_del_fav, icon(saved.actionSave));
    }

    /** Moves the font slider to its end and returns the title's size before and after. */
    private float[] slideFont(TextView title) {
        float before = title.getTextSize();
        select(R.id.font_size);
        // The slider starts at 50 of 100. Moving it to 100 must grow the title while the dialog is
        // still open.
        SeekBar slider = ShadowDialog.getLatestDialog().findViewById(R.id.font_seek_bar);
        assertEquals(50, slider.getProgress());
        slider.setProgress(100);
        return new float[] {before, title.getTextSize()};
    }

    @Test
    public void fontSliderChangesTextSizesLive() throws Exception {
        NewsFragment article = openArticle(0);
        float[] sizes = slideFont(article.newsTitle);
        assertEquals(sizes[0] + 5, sizes[1], 0.01);

        ShadowDialog.getLatestDialog().dismiss();
        select(R.id.save_news);
        back();
        click(R.id.show_fav);
        clickRow(newsList(), 0);
        SavedNews saved = (SavedNews) content();
        // The date size is read before the slide to check that the saved view resizes its date as
        // well.
        float dateSize = saved.date.getTextSize();
        sizes = slideFont(saved.newsTitle);
        assertEquals(sizes[0] + 5, sizes[1], 0.01);
        assertEquals(dateSize + 5, saved.date.getTextSize(), 0.01);
    }

    @Test
    public void tappingTheImageShowsTheGallery() throws Exception {
        NewsFragment article = openArticle(0);
        article.openGallery.performClick();
        Dialog gallery = ShadowDialog.getLatestDialog();
        assertTrue(gallery.isShowing());
        ViewPager pager = gallery.findViewById(R.id.view_pager);
        // Two pages, one for each gallery URL that serve gives every item.
        assertEquals(2, pager.getAdapter().getCount());
        // Pages are created lazily, so this waits for the first page to exist and for its image to
        // load.
        waitFor(() -> pager.getChildCount() > 0 && ((ImageView) pager.getChildAt(0)).getDrawable() != null);
    }
}
