/*
 * Checks two ways purchases reach the local database: the repeating purchase check, and the store
 * tab's transaction callback. Purchase state is read back through AtbDBAdapter. A book's download
 * URLs stay null until the purchased list contains it, and loadBookDetail gives its purchase,
 * access and expiry flags. setUp saves the static AtbConfiguration.DELAY_TO_CHECK_PURCHASE and
 * tearDown puts it back. Without that, the shortened delay from the first test would carry over
 * into later tests in the same JVM.
 */
package com.velronor.activetextbook.reader.view;

import static com.velronor.activetextbook.reader.view.LibraryJobsSupport.tab;
import static com.velronor.activetextbook.reader.view.LibraryJobsSupport.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velronor.activetextbook.reader.ReaderTestSupport;
import com.velronor.activetextbook.reader.configure.AtbConfiguration;
import com.velronor.activetextbook.reader.library.AtbDBAdapter;
import com.velronor.activetextbook.reader.library.AtbLibrary;
import com.velronor.activetextbook.reader.model.library.BookStatus;
import com.velronor.activetextbook.reader.user.AtbUserManager;
import com.velronor.activetextbook.reader.user.User;
import com.velronor.activetextbook.reader.view.library.dialogs.OnlineBookDetailData;
import com.velronor.activetextbook.reader.view.library.libraryCursorOnlineWebViewFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ReaderBackend;

@RunWith(RobolectricTestRunner.class)
public class PurchaseCheckTest {
    private ReaderBackend mBackend;
    /**
     * Holds the configured purchase-check delay so tearDown can restore it.
     */
    private long mDelay;

    @Before
    public void setUp() throws Exception {
        mBackend = ReaderTestSupport.start();
        mDelay = AtbConfiguration.DELAY_TO_CHECK_PURCHASE;
    }

    @After
    public void tearDown() {
        AtbConfiguration.DELAY_TO_CHECK_PURCHASE = mDelay;
        mBackend.stop();
    }

    /**
     * The purchase-check timer reloads the purchased list: an unpaid book stays unowned, a book the
     * test marks purchased shows as owned on the next check and downloads in full.
     */
    @Test
    public void timerShowsPurchasedBookWhichDownloadsInFull() throws Exception {
        // Set before startCheckPurchaseTimer, so the timer runs with a one-second delay and the
        // waits below see a check quickly.
        AtbConfiguration.DELAY_TO_CHECK_PURCHASE = 1000;
        final User user = ReaderTestSupport.login(mBackend, "buyer@example.com");
        final AtbLibrary library = AtbUserManager.getInstance().getUserLibrary();
        library.startCheckPurchaseTimer();
        // Half a second plus one waitFor turn lets a check run; nothing is purchased yet, so book
        // 101 still has no download URLs.
        Thread.sleep(500);
        waitFor("a check", () -> true);
        assertNull(AtbDBAdapter.getInstance().getBookDownloadUrls(user.getServiceUrl(), user.getUserId(), "101", false));

        // Granted only after that first check, so a later check is what must fill in book 101's
        // URLs.
        mBackend.grantPurchase("buyer@example.com", "101");
        waitFor("purchased list", () -> AtbDBAdapter.getInstance()
                .getBookDownloadUrls(user.getServiceUrl(), user.getUserId(), "101", false) != null);
        OnlineBookDetailData detail = AtbDBAdapter.getInstance().loadBookDetail(user.getServiceUrl(), user.getUserId(),
                "101", AtbConfiguration.SERVER_TYPE.STORE);
        // The book must be purchased, accessible and not expired all at once.
        assertTrue(detail.mIsPurchased && detail.mCanAccess && !detail.mIsExpired);

        library.downloadBookSync(user, "101", false);
        waitFor("full download", () -> AtbDBAdapter.getInstance()
                .getBookStatus(user.getServiceUrl(), user.getUserId(), "101") == BookStatus.DONE);
        // mIsPreview false shows the full book was stored, not a preview.
        assertFalse(AtbLibrary.LoadReadBookData(user.getServiceUrl(), user.getUserId(), "101").mIsPreview);
    }

    /**
     * The store page's NativeClient.notifyTransactionComplete reloads the purchased list; a book
     * whose purchase ended before it was ever downloaded is then marked expired.
     */
    @Test
    public void storeTransactionReloadsPurchasedList() throws Exception {
        final User user = ReaderTestSupport.login(mBackend, "shopper@example.com");
        final LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // The timer is stopped so that only notifyTransactionComplete reloads the purchased list
        // below; the sleep and waitFor let the lists loaded at startup settle first.
        AtbUserManager.getInstance().getUserLibrary().stopCheckPurchaseTimer();
        Thread.sleep(1000);
        waitFor("start lists", () -> true);

        // The grant must come before the callback, which reloads the list from the backend; book
        // 104's URLs then appear.
        mBackend.grantPurchase("shopper@example.com", "104");
        ((libraryCursorOnlineWebViewFragment) tab(activity, 0)).notifyTransactionComplete();
        waitFor("purchased list", () -> AtbDBAdapter.getInstance()
                .getBookDownloadUrls(user.getServiceUrl(), user.getUserId(), "104", false) != null);

        // Book 104 was never downloaded, so revoking it and notifying again must leave its store
        // detail marked expired.
        mBackend.revokePurchase("shopper@example.com", "104");
        ((libraryCursorOnlineWebViewFragment) tab(activity, 0)).notifyTransactionComplete();
        waitFor("expired", () -> AtbDBAdapter.getInstance().loadBookDetail(user.getServiceUrl(), user.getUserId(),
                "104", AtbConfiguration.SERVER_TYPE.STORE).mIsExpired);
    }
}
