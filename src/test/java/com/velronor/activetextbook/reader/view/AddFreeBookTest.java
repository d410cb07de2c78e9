/*
 * Opens the library for a logged-in user with book 103 known, shows that book's store detail
 * dialog, and taps its add-free button. IS_STORE_WEBVIEW is static, so the test saves it, turns it
 * off for its run and restores it in tearDown; otherwise the change would carry over to later
 * tests. Success is read from the database, as the user's count of unexpired online books going
 * from zero to one.
 */
package com.velronor.activetextbook.reader.view;

import static com.velronor.activetextbook.reader.view.LibraryJobsSupport.openLibrary;
import static com.velronor.activetextbook.reader.view.LibraryJobsSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.view.View;

import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.ReaderTestSupport;
import com.velronor.activetextbook.reader.configure.AtbConfiguration;
import com.velronor.activetextbook.reader.library.AtbDBAdapter;
import com.velronor.activetextbook.reader.user.User;
import com.velronor.activetextbook.reader.view.library.dialogs.OnlineBookDetailDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.ReaderBackend;

@RunWith(RobolectricTestRunner.class)
public class AddFreeBookTest {
    private ReaderBackend mBackend;
    /**
     * Holds the IS_STORE_WEBVIEW value from before the test so that tearDown can restore it.
     */
    private boolean mStoreWebView;

    @Before
    public void setUp() throws Exception {
        mBackend = ReaderTestSupport.start();
        // the native store list (available books) is where a free book's detail dialog opens
        mStoreWebView = AtbConfiguration.IS_STORE_WEBVIEW;
        AtbConfiguration.IS_STORE_WEBVIEW = false;
    }

    @After
    public void tearDown() {
        AtbConfiguration.IS_STORE_WEBVIEW = mStoreWebView;
        mBackend.stop();
    }

    /**
     * "Add free" in a free book's detail dialog, with no download button beside it, puts it on the
     * shelf and the purchased list shows it.
     */
    @Test
    public void addFreeButtonPutsBookOnShelf() throws Exception {
        final User user = ReaderTestSupport.login(mBackend, "free@example.com");
        final LibraryActivity library = openLibrary(user, false, "103");
        // The book must not be on the purchased list yet, or the final wait would pass straight
        // away.
        assertFalse(purchased(user));

        // The dialog is built for book 103 on the store server, with the user's service URL and
        // id.
        OnlineBookDetailDialog.newInstance(user.getServiceUrl(), user.getUserId(), "103", AtbConfiguration.SERVER_TYPE.STORE)
                .show(library.getSupportFragmentManager(), "detail");
        // The dialog appears asynchronously, so the test polls for it.
        waitFor("detail dialog", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View addFree = dialog.findViewById(R.id.add_free_btn);
        assertEquals(View.VISIBLE, addFree.getVisibility());
        // The full download button must be hidden, leaving add-free as the only way to get the
        // book.
        assertEquals(View.GONE, dialog.findViewById(R.id.full_download_btn).getVisibility());
        addFree.performClick();

        waitFor("book on the purchased list", () -> purchased(user));
    }

    /**
     * True once the user's count of unexpired online books is exactly one.
     */
    private static boolean purchased(User user) {
        // the user owns no other book, so the purchased list holds 103 alone once it is added
        return AtbDBAdapter.getInstance().getOnlineBookCount(user.getServiceUrl(), user.getUserId(),
                User.BookListType.ATB_NOT_EXPIRED) == 1;
    }
}
