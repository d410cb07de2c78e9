/*
 * Robolectric tests of the library's debug tools dialog, opened from its menu item. The dialog
 * shows book counts and downloads the previews within a chosen index range. LibraryJobsSupport
 * opens the library until the preview URLs are listed, polls while the emulated clock runs, and
 * reads each book's status from the database.
 */
package com.velronor.activetextbook.reader.view;

import static com.velronor.activetextbook.reader.view.LibraryJobsSupport.openLibrary;
import static com.velronor.activetextbook.reader.view.LibraryJobsSupport.status;
import static com.velronor.activetextbook.reader.view.LibraryJobsSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.ReaderTestSupport;
import com.velronor.activetextbook.reader.library.AtbLibrary;
import com.velronor.activetextbook.reader.model.library.BookStatus;
import com.velronor.activetextbook.reader.user.AtbUserManager;
import com.velronor.activetextbook.reader.user.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.ReaderBackend;

@RunWith(RobolectricTestRunner.class)
public class DebugToolDialogTest {
    /**
     * A new backend per test, started in setUp and stopped in tearDown.
     */
    private ReaderBackend mBackend;

    @Before
    public void setUp() throws Exception {
        mBackend = ReaderTestSupport.start();
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    /** The debug tools show the library's counts and download the previews of the chosen range. */
    @Test
    public void showsCountsAndDownloadsChosenPreviews() throws Exception {
        final User user = ReaderTestSupport.login(mBackend, "debug@example.com");
        mBackend.grantPurchase("debug@example.com", "101");
        mBackend.grantPurchase("debug@example.com", "104");
        // preview is true, so the wait is for each book's preview download URLs.
        final LibraryActivity library = openLibrary(user, true, "104", "101");

        shadowOf(library).clickMenuItem(R.id.action_debug_tools);
        waitFor("debug dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each label is followed directly by its count: two books in all, two of the user's, and
        // none offline, since nothing has been downloaded yet.
        assertEquals(library.getString(R.string.debug_tool_all_books) + 2 + ", "
                + library.getString(R.string.debug_tool_my_books) + 2 + ", "
                + library.getString(R.string.debug_tool_offline_books) + 0,
                ((TextView) dialog.findViewById(R.id.debug_book_count)).getText().toString());

        // the second previewable book only (books in id order: 101, 104)
        ((NumberPicker) dialog.findViewById(R.id.debug_index_from)).setValue(2);
        ((NumberPicker) dialog.findViewById(R.id.debug_index_to)).setValue(2);
        // Downloads the previews from index 2 to index 2, which is book 104 alone.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor("preview download", () -> status(user, "104") == BookStatus.DONE);
        // The stored read data must mark the download as a preview.
        assertTrue(AtbLibrary.LoadReadBookData(user.getServiceUrl(), user.getUserId(), "104").mIsPreview);
        // Book 101 lies outside the range, so it never gets a status.
        assertNull(status(user, "101"));
    }

    /** With nothing left to preview the dialog still opens on its counts, without a download button. */
    @Test
    public void opensWithNoPreviewLeft() throws Exception {
        ReaderTestSupport.login(mBackend, "nopreview@example.com");
        // No purchase is granted and no book id is passed, so openLibrary only builds the
        // activity.
        final LibraryActivity library = openLibrary(AtbUserManager.getInstance().getCurrentUser(), true);

        shadowOf(library).clickMenuItem(R.id.action_debug_tools);
        waitFor("debug dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The preview count is formatted with zero, and the positive button is hidden rather than
        // the dialog left unopened.
        assertEquals(library.getString(R.string.debug_tool_available_preview_to_download_format, 0),
                ((TextView) dialog.findViewById(R.id.debug_preview_count)).getText().toString());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
    }
}
