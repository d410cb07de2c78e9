/*
 * Drives LibraryActivity.downloadBook against a local backend with a signed-in user, then polls
 * the library database until the book's record reaches DONE. One test downloads an owned book and
 * checks the stored files, the local-tab query and the wake lock. The other revokes purchases
 * after the list is loaded, so only the server decides between a preview, a full download and a
 * refusal. setUp starts the backend and signs in before each test, and tearDown shuts the backend
 * down.
 */
package com.velronor.activetextbook.reader.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.velronor.activetextbook.reader.ReaderTestSupport;
import com.velronor.activetextbook.reader.library.AtbDBAdapter;
import com.velronor.activetextbook.reader.library.AtbLibrary;
import com.velronor.activetextbook.reader.library.DataBaseException;
import com.velronor.activetextbook.reader.model.library.BookStatus;
import com.velronor.activetextbook.reader.model.library.ReadBookData;
import com.velronor.activetextbook.reader.user.User;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import standin.ReaderBackend;

/** Downloading a book from the detail dialog's actions (LibraryActivity.downloadBook). */
@RunWith(RobolectricTestRunner.class)
public class BookDownloadTest {
    /**
     * Started anew for each test and finished in tearDown.
     */
    private ReaderBackend mBackend;
    private User mUser;
    /**
     * Opened by each test with the book ids it needs in the list.
     */
    private LibraryActivity mLibrary;

    @Before
    public void setUp() throws Exception {
        mBackend = ReaderTestSupport.start();
        mUser = ReaderTestSupport.login(mBackend, "shelf@example.com");
    }

    @After
    public void tearDown() throws Exception {
        ReaderTestSupport.finish(mBackend);
    }

    @Test
    public void downloadsOwnedBookWithItsMediaIntoTheLocalTab() throws Exception {
        // The purchase is granted before the library opens, so the loaded list shows the book as
        // owned.
        mBackend.grantPurchase("shelf@example.com", "101");
        mLibrary = LibraryJobsSupport.openLibrary(mUser, false, "101");

        // false asks for the full book rather than a preview.
        mLibrary.downloadBook("101", false);
        ReadBookData book = waitUntilDone("101");

        assertFalse(book.mIsPreview);
        File root = new File(book.mRootPath);
        // the book's files are kept encrypted with the user's key, its media plain
        byte[] metadata = Files.readAllBytes(new File(root, "book/metadata.json").toPath());
        // ISO-8859-1 maps every byte to one character, so the raw bytes can be searched. Finding
        // no "id" key shows the JSON is not stored as plain text.
        assertFalse(new String(metadata, "ISO-8859-1").contains("\"id\""));
        // Both figures and a thumbnail are present, unlike the preview in the next test.
        assertTrue(new File(root, "media_items/101/figure1.png").isFile());
        assertTrue(new File(root, "media_items/101/figure2.png").isFile());
        assertTrue(new File(root, "media_items/101/thumb_figure1.png").isFile());
        // The cursor is closed by try-with-resources. Exactly one row means the finished book is
        // listed as local for this user.
        try (Cursor local = AtbDBAdapter.getInstance().fetchLocalBooks(mUser.getServiceUrl(), mUser.getUserId(), null)) {
            assertEquals(1, local.getCount());
        }
        // asking again for the book that is done starts nothing, so nothing keeps the CPU awake
        ReaderTestSupport.waitFor("wake lock released", () -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        // Waiting first for the earlier lock to be released lets the next assertion show that this
        // second call takes no new lock.
        mLibrary.downloadBook("101", false);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** Owned books download in full; others only as a preview where the server allows one; else 400. */
    @Test
    public void serverDecidesWhatMayBeDownloaded() throws Exception {
        // both books were bought when the list was loaded, and the purchases have since ended
        mBackend.grantPurchase("shelf@example.com", "101");
        // Both purchases exist when the list loads and are revoked before any download starts.
        mBackend.grantPurchase("shelf@example.com", "102");
        mLibrary = LibraryJobsSupport.openLibrary(mUser, false, "101", "102");
        mBackend.revokePurchase("shelf@example.com", "101");
        mBackend.revokePurchase("shelf@example.com", "102");

        // true asks for a preview, which the server still grants for 101 after its purchase ended.
        mLibrary.downloadBook("101", true);
        ReadBookData preview = waitUntilDone("101");
        assertTrue(preview.mIsPreview);
        // The preview carries figure1 only; figure2 is held back.
        assertTrue(new File(preview.mRootPath, "media_items/101/figure1.png").isFile());
        assertFalse(new File(preview.mRootPath, "media_items/101/figure2.png").exists());

        // A full download of 102 is refused, and the activity reports this with the no-permission
        // dialog.
        mLibrary.downloadBook("102", false);
        ReaderTestSupport.waitFor("no-permission dialog",
                () -> mLibrary.getSupportFragmentManager().findFragmentByTag("no-permission-download") != null);
        // the refused download leaves no activity behind
        assertThrows(DataBaseException.class,
                () -> AtbLibrary.LoadReadBookData(mUser.getServiceUrl(), mUser.getUserId(), "102"));
    }

    private ReadBookData waitUntilDone(final String bookId) throws Exception {
        // Polls until a record exists with status DONE. LoadReadBookData is then called once more
        // so the caller gets the finished record, checked to be non-null.
        ReaderTestSupport.waitFor("download of " + bookId, () -> {
            ReadBookData data = AtbLibrary.LoadReadBookData(mUser.getServiceUrl(), mUser.getUserId(), bookId);
            return data != null && data.mBookStatus == BookStatus.DONE;
        });
        ReadBookData data = AtbLibrary.LoadReadBookData(mUser.getServiceUrl(), mUser.getUserId(), bookId);
        assertNotNull(data);
        return data;
    }
}
