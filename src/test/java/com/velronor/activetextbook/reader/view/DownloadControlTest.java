/*
 * Robolectric tests of download control in the library. The activity tab (index 2) pauses, resumes
 * and cancels a download. The local tab (index 1) deletes a downloaded book. Hold keeps a book's
 * package request waiting at its connection, so row buttons can be clicked while the download is
 * still running. click finds the row through the cursor's BookId column. shown picks whichever of
 * the list or grid is displayed.
 */
package com.velronor.activetextbook.reader.view;

import static com.velronor.activetextbook.reader.view.LibraryJobsSupport.openLibrary;
import static com.velronor.activetextbook.reader.view.LibraryJobsSupport.status;
import static com.velronor.activetextbook.reader.view.LibraryJobsSupport.tab;
import static com.velronor.activetextbook.reader.view.LibraryJobsSupport.waitFor;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;

import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.ReaderTestSupport;
import com.velronor.activetextbook.reader.model.library.BookStatus;
import com.velronor.activetextbook.reader.user.User;
import com.velronor.activetextbook.reader.view.library.LibraryCursorLocalFragment;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ReaderBackend;

@RunWith(RobolectricTestRunner.class)
public class DownloadControlTest {
    private ReaderBackend mBackend;

    @Before
    public void setUp() throws Exception {
        mBackend = ReaderTestSupport.start();
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    /** The activity tab's row buttons pause, resume and cancel a book's download. */
    @Test
    public void activityTabPausesResumesAndCancels() throws Exception {
        final User user = ReaderTestSupport.login(mBackend, "control@example.com");
        mBackend.grantPurchase("control@example.com", "101");
        mBackend.grantPurchase("control@example.com", "104");
        // Waits only for book 104's full download URLs before the first download starts.
        final LibraryActivity library = openLibrary(user, false, "104");
        library.selectViewTab(2);

        // Closing the Hold at the end of the block releases the held request and restores the
        // previous ProxySelector. The pause click therefore lands while the download is blocked.
        try (LibraryJobsSupport.Hold hold = new LibraryJobsSupport.Hold("/api/active_textbooks/101/package")) {
            library.downloadBook("101", false);
            // Returns once the download thread has reached the proxy lookup for the package, so a
            // download is surely under way.
            hold.awaitReached();
            click(library, "101", R.id.activity_pause);
        }
        // Only after the release can the paused state be seen in the database.
        waitFor("paused", () -> status(user, "101") == BookStatus.PAUSED);
        click(library, "101", R.id.activity_resume);
        waitFor("downloaded", () -> status(user, "101") == BookStatus.DONE);

        try (LibraryJobsSupport.Hold hold = new LibraryJobsSupport.Hold("/api/active_textbooks/104/package")) {
            library.downloadBook("104", false);
            hold.awaitReached();
            // activity_control on a running download cancels it. The book's status row and folder
            // must both disappear.
            click(library, "104", R.id.activity_control);
        }
        waitFor("cancelled", () -> status(user, "104") == null
                && !new File(User.getBookFullFolderById(user.getServiceUrl(), user.getUserId(), "104")).exists());
    }

    /** A book selected in the local tab's action mode is deleted with its files. */
    @Test
    public void localTabDeletesSelectedBook() throws Exception {
        final User user = ReaderTestSupport.login(mBackend, "delete@example.com");
        mBackend.grantPurchase("delete@example.com", "104");
        final LibraryActivity library = openLibrary(user, false, "104");
        library.downloadBook("104", false);
        waitFor("downloaded", () -> status(user, "104") == BookStatus.DONE);
        // The folder path is taken while the book exists, to check afterwards that it was removed.
        final File folder = new File(User.getBookFullFolderById(user.getServiceUrl(), user.getUserId(), "104"));

        library.selectViewTab(1);
        final LibraryCursorLocalFragment local = (LibraryCursorLocalFragment) tab(library, 1);
        // The adapter may still be unset or empty while the local tab loads; the wait is for
        // exactly one row.
        waitFor("local row", () -> shown(local).getAdapter() != null && shown(local).getAdapter().getCount() == 1);
        // A long click on position 0, the only row, starts the action mode with that book
        // selected; the row view and id arguments are not needed here.
        local.onItemLongClick(shown(local), null, 0, 0);
        local.deleteSelectedBooks();
        waitFor("deleted", () -> status(user, "104") == null && !folder.exists());
    }

    private static AbsListView shown(Fragment fragment) {
        AbsListView list = (AbsListView) fragment.getView().findViewById(R.id.book_list);
        // The fragment holds both a list and a grid. Whichever is visible is the one holding the
        // rows.
        return list.isShown() ? list : (AbsListView) fragment.getView().findViewById(R.id.book_grid);
    }

    /** Clicks a button in the activity tab's row of the book. */
    private static void click(LibraryActivity library, final String bookId, final int buttonId) throws Exception {
        final AbsListView rows = shown(tab(library, 2));
        // A one-element array lets the polling lambda hand the found button out.
        final View[] button = new View[1];
        waitFor("row button of " + bookId, () -> {
            for (int i = 0; i < rows.getChildCount(); i++) {
                // Child i of the view shows adapter position firstVisiblePosition + i.
                Cursor row = (Cursor) rows.getItemAtPosition(rows.getFirstVisiblePosition() + i);
                View view = rows.getChildAt(i).findViewById(buttonId);
                // Only a visible button is taken, so the wait also covers the row reaching the
                // state that shows it.
                if (bookId.equals(row.getString(row.getColumnIndexOrThrow("BookId"))) && view.getVisibility() == View.VISIBLE) {
                    button[0] = view;
                    return true;
                }
            }
            return false;
        });
        // A null button here means the wait returned without finding the row.
        assertFalse(button[0] == null);
        button[0].performClick();
    }
}
