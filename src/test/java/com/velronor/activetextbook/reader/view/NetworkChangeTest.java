/*
 * Checks how the download queue reacts to the connectivity broadcast. While book 101's package
 * request is held, book 104 queues behind it. The network is then reported lost, and 104 must stay
 * PAUSED even after the hold ends, until the network returns and a retry completes it.
 * connection() sets the active network on the shadow ConnectivityManager and sends
 * CONNECTIVITY_ACTION. queued() scans BookDownloadManager's tasks, so the loss is sent only after
 * 104 has reached the manager's queue. The final wait checks that the download's latest wake lock
 * ends up released.
 */
package com.velronor.activetextbook.reader.view;

import static com.velronor.activetextbook.reader.view.LibraryJobsSupport.openLibrary;
import static com.velronor.activetextbook.reader.view.LibraryJobsSupport.status;
import static com.velronor.activetextbook.reader.view.LibraryJobsSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velronor.activetextbook.reader.ReaderTestSupport;
import com.velronor.activetextbook.reader.model.library.BookStatus;
import com.velronor.activetextbook.reader.network.client.BookDownloadManager;
import com.velronor.activetextbook.reader.network.client.BookDownloadTask;
import com.velronor.activetextbook.reader.user.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

import standin.ReaderBackend;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangeTest {
    private ReaderBackend mBackend;

    @Before
    public void setUp() throws Exception {
        mBackend = ReaderTestSupport.start();
    }

    @After
    public void tearDown() {
        mBackend.stop();
    }

    /**
     * Losing the connection stops the downloads (a queued book is kept as paused); once the
     * connection is back the book resumes and completes, and the rebuilt pool still lets the
     * download service drop its wake lock.
     */
    @Test
    public void lostConnectionPausesQueuedBookWhichResumesOnReturn() throws Exception {
        final User user = ReaderTestSupport.login(mBackend, "roaming@example.com");
        mBackend.grantPurchase("roaming@example.com", "101");
        mBackend.grantPurchase("roaming@example.com", "104");
        final LibraryActivity library = openLibrary(user, false, "104");
        // Reports a connected network before any download starts, so the later connection(false)
        // is a real change from connected to lost.
        connection(true);

        try (LibraryJobsSupport.Hold hold = new LibraryJobsSupport.Hold("/api/active_textbooks/101/package")) {
            library.downloadBook("101", false);
            hold.awaitReached();
            // one download runs at a time, so this one waits in the queue
            library.downloadBook("104", false);
            assertEquals(BookStatus.INQUEUE, status(user, "104"));
            // the manager's own thread hands the task to its queue; a loss before that would find
            // no queued book to keep
            waitFor("book in the download queue", () -> queued("104"));
            connection(false);
            // connection() has already let the receivers run, so the status is read right after
            // the loss with no further wait.
            assertEquals(BookStatus.PAUSED, status(user, "104"));
        }
        // The sleep and the always-true waitFor give pending work a turn after the hold is
        // released. Book 104 must still be PAUSED, so finishing 101 does not start it.
        Thread.sleep(500);
        waitFor("a moment", () -> true);
        assertEquals(BookStatus.PAUSED, status(user, "104"));

        connection(true);
        // After reconnecting, the test retries 104 itself, then waits for DONE.
        library.retryDownloadBook("104", false);
        waitFor("downloaded", () -> status(user, "104") == BookStatus.DONE);
        // getLatestWakeLock gives the most recently created wake lock; once the download has
        // finished, it must no longer be held.
        waitFor("wake lock released", () -> !ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** Sets the emulated network state and sends the broadcast the system sends on a change. */
    private static void connection(boolean connected) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both states are Wi-Fi and differ only in DetailedState and State; the trailing waitFor
        // lets the broadcast receivers run before the method returns.
        shadowOf(manager).setActiveNetworkInfo(connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED)
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor("broadcast", () -> true);
    }

    /**
     * True as soon as any task in getDownloadTasks has this book id; an empty task list gives
     * false.
     */
    private static boolean queued(String bookId) {
        for (BookDownloadTask task : BookDownloadManager.getInstance().getDownloadTasks()) {
            if (bookId.equals(task.getBookId())) {
                return true;
            }
        }
        return false;
    }

}
