/*
 * Tests the lists and the sliding menu against the served data. The main feed, categories, top
 * news, search and favourites fill the list; scrolling to the end fetches the next page, a swipe
 * reloads the first page, and no network or a failed answer shows the retry panel. Back and exit
 * follow the back stack, and answerLate checks that a list the user has left is not changed by its
 * late answer. The row helpers build rows from the adapter, so rows off screen can be read too.
 */
package az.unimark.milliaz.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View.MeasureSpec;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import az.unimark.milliaz.AppTestBase;
import az.unimark.milliaz.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class NewsListsTest extends AppTestBase {

    private String rowTitle(int position) {
        View row = newsList().getAdapter().getView(position, null, newsList());
        return ((TextView) row.findViewById(R.id.newsTitle)).getText().toString();
    }

    private String menuEntry(int position) {
        return ((TextView) menuList().getAdapter().getView(position, null, menuList())).getText().toString();
    }

    private void launchAndLoad() throws Exception {
        launch();
        // 30 rows is the first page of the 35 items; the menu shows 2 of the 3 served categories.
        waitFor(() -> newsList().getCount() == 30 && menuList().getCount() == 2);
    }

    @Test
    public void launchShowsMainFeedWithImagesAndMenuWithCategories() throws Exception {
        launchAndLoad();
        ActionBar bar = activity.getActionBar();
        assertEquals("Milli.Az", bar.getTitle().toString());
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(content() instanceof NewsListFragment);
        assertEquals("News 35", rowTitle(0));
        // The feed runs from 35 down, so row 29 is 35 - 29 = 6.
        assertEquals("News 6", rowTitle(29));
        assertEquals("Politics", menuEntry(0));
        assertEquals("Sport", menuEntry(1));
        assertEquals("Settings", ((TextView) activity.findViewById(R.id.show_stg)).getText().toString());
        // Child 0 only exists once the list is laid out; the wait also covers the image fetch
        // through the proxy.
        waitFor(() -> ((ImageView) newsList().getChildAt(0).findViewById(R.id.news_image)).getDrawable() != null);
    }

    @Test
    public void homeButtonTogglesMenu() {
        launch();
        assertFalse(activity.getSlidingMenu().isMenuShowing());
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.getSlidingMenu().isMenuShowing());
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertFalse(activity.getSlidingMenu().isMenuShowing());
    }

    @Test
    public void categoryOpensItsNewsAndClosesMenu() throws Exception {
        launchAndLoad();
        // The menu is opened first so that the test can see the category click close it.
        activity.toggle();
        clickRow(menuList(), 1);
        assertFalse(activity.getSlidingMenu().isMenuShowing());
        // Menu row 1 is Sport, whose cat_id is 2, passed as the DATA argument.
        assertEquals("2", content().getArguments().getString("DATA"));
        // Category 2 holds the odd items 1 to 35, which is 18 rows.
        waitFor(() -> newsList().getCount() == 18);
        assertEquals("News 35", rowTitle(0));
        assertEquals("Sport", activity.getActionBar().getTitle().toString());

        // Politics is clicked and left before its answer arrives, and the title must still read
        // Sport.
        answerLate("{\"result\":[]}", () -> clickRow(menuList(), 0), this::back);
        assertEquals("Sport", activity.getActionBar().getTitle().toString());
    }

    /** Scrolls to the end of the list and lays it out twice, as a fling would, before any answer. */
    private void scrollToTheEnd() {
        ListView list = newsList();
        list.setSelection(list.getCount() - 1);
        for (int i = 0; i < 2; i++) {
            // forceLayout marks the list dirty, so each measure and layout pass really runs
            // instead of being skipped.
            list.forceLayout();
            list.measure(MeasureSpec.makeMeasureSpec(list.getWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(list.getHeight(), MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        }
    }

    @Test
    public void scrollingToTheEndAsksForTheNextPageOnceAlsoAfterBack() throws Exception {
        // 65 items come as pages of 30, 30 and 5.
        serve(65);
        launchAndLoad();
        // Settling first shows that no second page is asked for before the scroll.
        settle();
        assertEquals(30, newsList().getCount());
        scrollToTheEnd();
        waitFor(() -> newsList().getCount() == 60);
        settle();
        assertEquals(60, newsList().getCount());

        clickRow(newsList(), 0);
        NewsFragment article = (NewsFragment) content();
        waitFor(() -> article.actionSave != null && article.actionSave.isVisible());
        back();
        // After coming back from an article, a scroll must fetch only the third page, the last 5
        // items.
        scrollToTheEnd();
        waitFor(() -> newsList().getCount() == 65);
        settle();
        assertEquals(65, newsList().getCount());
        // The last row is the oldest item.
        assertEquals("News 1", rowTitle(64));
    }

    private void swipeDown() {
        View refresh = activity.findViewById(R.id.refresh);
        long t = SystemClock.uptimeMillis();
        // Down at y 10, then move and up at y 450: a pull of 440 px down the refresh layout.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 450, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, 450, 0));
    }

    @Test
    public void swipeReloadsTheFirstPageInPlaceOfTheList() throws Exception {
        serve(65);
        launchAndLoad();
        scrollToTheEnd();
        waitFor(() -> newsList().getCount() == 60);
        newsList().setSelection(0);
        // An error answer to the reload must stop the spinner; the later scroll to 65 rows shows
        // that the list kept its rows.
        answerLate("{\"error\":{}}", this::swipeDown, () -> {});
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.refresh)).isRefreshing());
        scrollToTheEnd();
        waitFor(() -> newsList().getCount() == 65);
        assertEquals("News 1", rowTitle(64));
        // The service restarts with 3 items on the same port, so the next swipe must replace the
        // 65 rows with 3.
        serve(3);
        // The list goes back to the top because SwipeRefreshLayout only starts a pull when its
        // child cannot scroll up.
        newsList().setSelection(0);
        settle();
        swipeDown();
        waitFor(() -> newsList().getCount() == 3);

        click(R.id.show_top);
        // The top list is reloaded by a swipe in the same way.
        waitFor(() -> content() instanceof TopListFragment && newsList().getCount() == 3);
        serve(2);
        swipeDown();
        waitFor(() -> newsList().getCount() == 2);
    }

    @Test
    public void noNetworkShowsRetryPanelAndRetryLoadsListAndCategories() throws Exception {
        ConnectivityManager connectivity = connectivity();
        // The current network info is kept so it can be restored before the retry.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        launch();
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.networkUnreacheble).getVisibility());
        assertEquals(View.GONE, newsList().getVisibility());
        // Without a network the categories are not loaded either.
        assertEquals(0, menuList().getCount());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        click(R.id.retry);
        waitFor(() -> newsList().getCount() == 30 && menuList().getCount() == 2);
        assertEquals(View.GONE, activity.findViewById(R.id.networkUnreacheble).getVisibility());
        assertEquals(View.VISIBLE, newsList().getVisibility());
    }

    @Test
    public void failedAnswerShowsRetryPanel() throws Exception {
        // With the service stopped, the proxy connection fails, and this must show the same retry
        // panel.
        service.stop();
        launch();
        waitFor(() -> activity.findViewById(R.id.networkUnreacheble).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, newsList().getVisibility());
    }

    @Test
    public void topNewsShowsFifteenMostViewed() throws Exception {
        launchAndLoad();
        click(R.id.show_top);
        assertTrue(content() instanceof TopListFragment);
        // News 5 comes first because 5 * 7 = 35 is the highest value that n * 7 % 36 can take.
        waitFor(() -> newsList().getCount() == 15);
        assertEquals("News 5", rowTitle(0));

        // Tapping Top again and leaving before its answer must keep the 15 rows.
        answerLate("{\"result\":[]}", () -> click(R.id.show_top), this::back);
        assertEquals(15, newsList().getCount());
    }

    private void search(String text) {
        EditText search = activity.findViewById(R.id.searchView);
        search.setText(text);
        // IME_ACTION_DONE submits the text as the keyboard's done key would.
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void searchOfThreeCharactersOrMoreOpensPagedResults() throws Exception {
        launchAndLoad();
        // Two characters only toast search_rule and keep the feed.
        search("ws");
        assertEquals(activity.getString(R.string.search_rule), ShadowToast.getTextOfLatestToast());
        assertTrue(content() instanceof NewsListFragment);

        search("ORT");
        assertTrue(content() instanceof SearchListFragment);
        // Results come in pages: 20 first, then 15 more after scrolling, for 35 in all.
        waitFor(() -> newsList().getCount() == 20);
        assertEquals("Search: ORT", activity.getActionBar().getTitle().toString());
        scrollToTheEnd();
        waitFor(() -> newsList().getCount() == 35);
        settle();
        assertEquals(35, newsList().getCount());

        search("news 3");
        waitFor(() -> newsList().getCount() == 7);
        answerLate("{\"result\":[]}", () -> search("news"), this::back);
        assertEquals(7, newsList().getCount());
    }

    @Test
    public void settingsOpensSettingsScreen() {
        launch();
        click(R.id.show_stg);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsFragment.class.getName(), started.getComponent().getClassName());
        // Building the settings activity from the started intent checks that it opens without
        // finishing at once.
        assertFalse(Robolectric.buildActivity(SettingsFragment.class, started).setup().get().isFinishing());
    }

    @Test
    public void backPopsTheBackStackBeforeExitAsks() throws Exception {
        launchAndLoad();
        clickRow(menuList(), 0);
        // Politics (cat_id 1) holds the 17 even items.
        waitFor(() -> newsList().getCount() == 17);
        activity.onBackPressed();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The first back pops to the main feed, whose fragment has no arguments, and asks nothing.
        assertNull(content().getArguments());

        activity.onBackPressed();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button dismisses the exit question and keeps the activity running.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(ask.isShowing());
        assertFalse(activity.isFinishing());

        click(R.id.exit);
        // The exit entry asks the same question, and the positive button finishes the activity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void menuScreenChangesSendScreenHits() throws Exception {
        launchAndLoad();
        clickRow(menuList(), 0);
        // Hits are read in order: the category list sends the first hit and the favourites the
        // second.
        assertTrue(ShadowLog.getLogsForTag("EasyTracker").get(0).msg.contains("&cd=NewsList"));
        click(R.id.show_fav);
        assertTrue(ShadowLog.getLogsForTag("EasyTracker").get(1).msg.contains("&cd=FavoriteNews"));
    }
}
