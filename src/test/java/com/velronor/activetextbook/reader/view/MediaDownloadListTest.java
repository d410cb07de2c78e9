/*
 * Drives a book download from the library's activity tab into the media download list, then checks
 * that taps on a media row stop and retry that item. Each test gets a new ReaderBackend from
 * setUp, and tearDown stops it, so login, purchase grants and package requests go to a backend
 * that lives only for that test. The test keeps book 101's package request held with
 * LibraryJobsSupport.Hold while the media list is opened, so the book is still mid-download when
 * the item is tapped. It registers an Events listener on the user library before the download
 * starts. It then checks the item's row in AtbDBAdapter, the book status from
 * LibraryJobsSupport.status, and the recorded callbacks.
 */
package com.velronor.activetextbook.reader.view;

import static com.velronor.activetextbook.reader.view.LibraryJobsSupport.list;
import static com.velronor.activetextbook.reader.view.LibraryJobsSupport.openLibrary;
import static com.velronor.activetextbook.reader.view.LibraryJobsSupport.status;
import static com.velronor.activetextbook.reader.view.LibraryJobsSupport.tab;
import static com.velronor.activetextbook.reader.view.LibraryJobsSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AbsListView;
import android.widget.ListView;

import com.velronor.activetextbook.reader.Ids;
import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.ReaderTestSupport;
import com.velronor.activetextbook.reader.interfaces.listeners.ItemDownloadListener;
import com.velronor.activetextbook.reader.library.AtbDBAdapter;
import com.velronor.activetextbook.reader.model.library.BookStatus;
import com.velronor.activetextbook.reader.model.library.BookStatusData;
import com.velronor.activetextbook.reader.user.AtbUserManager;
import com.velronor.activetextbook.reader.user.User;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ReaderBackend;

@RunWith(RobolectricTestRunner.class)
public class MediaDownloadListTest {
    /**
     * Login, purchase grants and the held package request all go through this backend.
     */
    private ReaderBackend mBackend;

    @Before
    public void setUp() throws Exception {
        mBackend = ReaderTestSupport.start();
    }

    @After
    public void tearDown() {
        // @After runs even when the test fails, so no backend outlives its test.
        mBackend.stop();
    }

    /**
     * A row of the activity tab opens the book's media list; a tap on a waiting item stops the
     * download, a second tap retries it, and the item callbacks tell the list.
     */
    @Test
    public void activityRowOpensMediaListWhereTapsStopAndRetryAnItem() throws Exception {
        final User user = ReaderTestSupport.login(mBackend, "media@example.com");
        mBackend.grantPurchase("media@example.com", "101");
        // The grant comes before openLibrary, so the library opens with book 101 already purchased
        // on the backend.
        final LibraryActivity library = openLibrary(user, false, "101");
        final Events events = new Events();
        // Registered before downloadBook, so no item callback for book 101 can fire before the
        // listener is in place.
        AtbUserManager.getInstance().getUserLibrary().addItemListener(events);
        // Tab index 2 is the one the activity row is read from below.
        library.selectViewTab(2);

        // Declared outside the try because the retry tap after the hold closes uses the same list.
        final ListView rows;
        // While the hold is open, book 101's package request stays at that path, so the book is in
        // progress and its items are still waiting; awaitReached blocks until the request gets
        // there.
        try (LibraryJobsSupport.Hold hold = new LibraryJobsSupport.Hold("/api/active_textbooks/101/package")) {
            library.downloadBook("101", false);
            hold.awaitReached();

            final AbsListView activities = list(tab(library, 2));
            // Exactly one row is expected, since only book 101 is downloading.
            waitFor("activity row", () -> activities.getAdapter() != null && activities.getAdapter().getCount() == 1);
            activities.performItemClick(null, 0, activities.getAdapter().getItemId(0));
            // Robolectric records the started intent but does not launch the activity, so the test
            // builds MediaDownloadListActivity from that intent itself.
            Intent intent = shadowOf(library).getNextStartedActivity();
            assertEquals(MediaDownloadListActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals("101", intent.getStringExtra(Ids.BOOK_ID));

            // setup() runs the activity through create, start and resume; the assertFalse shows it
            // did not finish itself on the way.
            MediaDownloadListActivity media = Robolectric.buildActivity(MediaDownloadListActivity.class, intent).setup().get();
            assertFalse(media.isFinishing());
            rows = (ListView) media.findViewById(R.id.media_file_list);
            // Two media rows are expected for book 101, and item 1012 is at position 1.
            waitFor("media rows", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
            assertTrue(events.lists.contains("101"));

            // The download is still held, so item 1012 is waiting; the tap must mark it PAUSED in
            // the database at once, before the hold is released.
            rows.performItemClick(null, 1, 1012);
            assertEquals(BookStatus.PAUSED, itemStatus(user, 1012));
        }
        // Once the hold closes and the held request goes through, the book as a whole settles at
        // PAUSED because one of its items was stopped.
        waitFor("paused book", () -> status(user, "101") == BookStatus.PAUSED);

        // A second tap on the same row retries the item; the book must reach DONE, and both the
        // downloaded and the status-changed callbacks must name item 1012.
        rows.performItemClick(null, 1, 1012);
        waitFor("downloaded book", () -> status(user, "101") == BookStatus.DONE);
        assertEquals(BookStatus.DONE, itemStatus(user, 1012));
        assertTrue(events.downloaded.contains(1012));
        assertTrue(events.changed.contains(1012));
    }

    /**
     * Reads one item's row by service URL, user id, the fixed book "101" and media id, and returns
     * its mStatus field.
     */
    private static BookStatus itemStatus(User user, int mediaId) {
        return AtbDBAdapter.getInstance().getOneItemStatus(user.getServiceUrl(), user.getUserId(), "101", mediaId).mStatus;
    }

    /**
     * Records item ids from downloaded and status-change callbacks and book ids from list changes,
     * and ignores progress and start callbacks. The lists are CopyOnWriteArrayList, so contains on
     * the test thread never meets a list mid-change, whichever thread runs the callbacks.
     */
    static final class Events implements ItemDownloadListener {
        final List<Integer> downloaded = new CopyOnWriteArrayList<Integer>();
        final List<Integer> changed = new CopyOnWriteArrayList<Integer>();
        final List<String> lists = new CopyOnWriteArrayList<String>();

        @Override
        public void onItemProgress(String bookId, int itemId, long size) {
        }

        @Override
        public void onItemStartDownload(String bookId, int itemId, int size) {
        }

        @Override
        public void onItemDownloaded(String bookId, int itemId, int size) {
            downloaded.add(itemId);
        }

        @Override
        public void onItemStatusChanged(String bookId, int itemId, BookStatus status) {
            changed.add(itemId);
        }

        @Override
        public void onItemListChanged(User user, String bookId, BookStatusData statusData) {
            lists.add(bookId);
        }
    }
}
