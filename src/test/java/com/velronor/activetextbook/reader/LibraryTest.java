/*
 * Signs in a user who owns one purchased book and walks the library screen in a single test,
 * because each step starts from the state the previous one left. setUp registers the user and
 * grants the first book of the backend's catalog. bookList pauses and idles before each lookup, so
 * list changes made off the main thread have landed before the test counts items.
 */
package com.velronor.activetextbook.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.Spinner;

import com.velronor.activetextbook.reader.view.LibraryActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/**
 * Library: the three tabs, the store page signed in through /mobile_login, the purchased list on
 * the spinner, search, the list/grid switch, refresh and the book detail dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    @Rule
    public final ReaderHarness harness = new ReaderHarness();

    @Before
    public void setUp() throws Exception {
        harness.backend.createUser("lib@example.org", "pass1234", "Libby");
        // The first catalog book is the single purchase that the purchased list shows later.
        harness.backend.grantPurchase("lib@example.org", harness.backend.getBookIds().get(0));
    }

    private static AbsListView bookList(LibraryActivity activity) throws InterruptedException {
        // A fixed half-second pause, then an idle of the main looper, gives background loads time
        // to post their results.
        Thread.sleep(500);
        ReaderHarness.idle();
        // Finds the list view under the decor view; after the grid switch this is a GridView.
        return ReaderHarness.find(activity.getWindow().getDecorView(), AbsListView.class);
    }

    @Test
    public void tabsStorePurchasedListSearchViewSwitchAndDetail() throws Exception {
        LibraryActivity activity = ReaderHarness.signIn("lib@example.org", "pass1234").get();
        ActionBar bar = activity.getActionBar();
        assertEquals(3, bar.getTabCount());
        assertEquals("Store", bar.getTabAt(0).getText());
        assertEquals("My books", bar.getTabAt(1).getText());
        assertEquals("Downloads", bar.getTabAt(2).getText());

        WebView store = ReaderHarness.find(activity.getWindow().getDecorView(), WebView.class);
        ShadowWebView.LoadData page = shadowOf(store).getLastLoadData();
        // The store page's HTML goes to /mobile_login with the email URL-encoded, @ becoming %40,
        // so the web view is signed in as the same user.
        assertTrue(page.data, page.data.contains("/mobile_login") && page.data.contains("lib%40example.org"));
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // Refresh loads the page again, so the last load data is a different object.
        assertNotSame(page, shadowOf(store).getLastLoadData());

        // Spinner index 1 selects the purchased list, which holds the one granted book.
        ReaderHarness.find(activity.getWindow().getDecorView(), Spinner.class).setSelection(1);
        AbsListView purchased = bookList(activity);
        assertEquals(1, purchased.getAdapter().getCount());
        // Screen text taken while the purchased book is listed, compared later with the detail
        // dialog's title.
        String title = ReaderHarness.describe(activity);

        // A query that matches nothing empties the adapter, and an empty query brings back the one
        // book.
        activity.onQueryTextChange("no such title");
        assertEquals(0, bookList(activity).getAdapter().getCount());
        activity.onQueryTextChange("");
        assertEquals(1, bookList(activity).getAdapter().getCount());

        shadowOf(activity).clickMenuItem(R.id.action_grid_view);
        AbsListView grid = bookList(activity);
        assertTrue(grid instanceof GridView);
        // Clicking the first grid item opens the detail dialog, recognized by its Download text.
        grid.performItemClick(grid.getChildAt(0), 0, grid.getAdapter().getItemId(0));
        String detail = ReaderHarness.waitForDialogText(activity, "Download");
        assertTrue(detail, detail.startsWith("OnlineBookDetailDialog"));
        // The title is the dialog text after the first ": " up to the first newline, and it must
        // appear in the earlier screen text.
        assertTrue(title + detail, title.contains(detail.substring(detail.indexOf(": ") + 2, detail.indexOf('\n'))));

        // Navigation item 2 is the Downloads tab, which the activity reports as tab type ACTIVITY.
        bar.setSelectedNavigationItem(2);
        ReaderHarness.idle();
        assertEquals(LibraryActivity.TabType.ACTIVITY, activity.getCurrentTabType());
    }
}
