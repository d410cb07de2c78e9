/*
 * Helpers shared by the library job tests. openLibrary and Hold.awaitReached both build on
 * waitFor, which interleaves emulated-clock steps with real sleeps so the app's background threads
 * and main looper both make progress. Hold works on the process-wide default ProxySelector. It
 * must be closed, usually by try-with-resources, to free any held request and restore the selector
 * it replaced.
 */
package com.velronor.activetextbook.reader.view;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.AbsListView;

import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.library.AtbDBAdapter;
import com.velronor.activetextbook.reader.model.library.BookStatus;
import com.velronor.activetextbook.reader.user.User;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import org.robolectric.Robolectric;

/**
 * Plumbing for the library job tests: waiting while the emulated clock runs (the library's purchase
 * timer and the list views' frames go by it), the library opened on the user's book list, a book's
 * status, the fragment of a library tab, and a hold that keeps one of the app's HTTP requests
 * waiting at its connection until the test lets it go.
 */
final class LibraryJobsSupport {

    /**
     * Holds static helpers only, so it has no instances.
     */
    private LibraryJobsSupport() {
    }

    /** Runs the main looper, moving the clock on, until the condition holds. */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Thirty seconds of real time, not emulated time, bound the wait.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // idleFor runs main-looper tasks due within the next 20 ms of emulated time; the real
            // sleep gives background threads time to act.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // One more step runs tasks posted as the condition became true before the caller goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Opens the library and waits until the user's book list holds the (full or preview) download of each book. */
    static LibraryActivity openLibrary(final User user, final boolean preview, String... bookIds) throws Exception {
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        for (final String bookId : bookIds) {
            // preview chooses which set of URLs must be present for every listed book.
            waitFor("book list with " + bookId, () -> AtbDBAdapter.getInstance()
                    .getBookDownloadUrls(user.getServiceUrl(), user.getUserId(), bookId, preview) != null);
        }
        return library;
    }

    static BookStatus status(User user, String bookId) {
        // Null when the database has no status for the book, which the tests read as cancelled or
        // deleted.
        return AtbDBAdapter.getInstance().getBookStatus(user.getServiceUrl(), user.getUserId(), bookId);
    }

    /** The fragment the library's pager shows at a tab position (FragmentPagerAdapter's tag). */
    static Fragment tab(LibraryActivity library, int position) {
        // The tag combines the pager's view id and the tab position.
        return library.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + position);
    }

    static AbsListView list(Fragment fragment) {
        // Returns the list view only, whether or not it is the one being shown.
        return (AbsListView) fragment.getView().findViewById(R.id.book_list);
    }

    /**
     * The JDK asks the default ProxySelector before each HTTP connection; this one keeps the
     * request for one path waiting there (no lock of the app is held at that point) and lets every
     * request go direct.
     */
    static final class Hold extends ProxySelector implements AutoCloseable {
        /**
         * Read before setDefault in the constructor, so it is the selector close restores and
         * select delegates to.
         */
        private final ProxySelector mPrevious = ProxySelector.getDefault();
        private final String mPath;
        /**
         * Counted down by the held request's thread; awaitReached polls it.
         */
        private final CountDownLatch mReached = new CountDownLatch(1);
        /**
         * Counted down by release or close. After that no request is held again.
         */
        private final CountDownLatch mRelease = new CountDownLatch(1);

        Hold(String path) {
            mPath = path;
            ProxySelector.setDefault(this);
        }

        @Override
        public List<Proxy> select(URI uri) {
            // Every request for the path that arrives before the release waits here; after the
            // release all requests pass straight through.
            if (mPath.equals(uri.getPath()) && mRelease.getCount() > 0) {
                mReached.countDown();
                // An interrupt does not end the wait. The flag is set again afterwards, so the
                // request's thread still sees it.
                boolean interrupted = false;
                while (mRelease.getCount() > 0) {
                    try {
                        mRelease.await();
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
            // Once released, or for any other path, the previous selector decides the proxies.
            return mPrevious.select(uri);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
            mPrevious.connectFailed(uri, address, e);
        }

        void awaitReached() throws Exception {
            // Polls through waitFor, so main-thread work keeps running while the request is on its
            // way.
            waitFor("request for " + mPath, () -> mReached.getCount() == 0);
        }

        void release() {
            mRelease.countDown();
        }

        @Override
        public void close() {
            // Releases before restoring, so a held request never stays blocked once the try block
            // ends.
            release();
            ProxySelector.setDefault(mPrevious);
        }
    }
}
