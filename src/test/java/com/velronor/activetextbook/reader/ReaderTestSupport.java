/*
 * Supplies helpers for tests that drive the reader's managers directly, with no screens. start
 * brings up a ReaderBackend on a free port and points the server setting at it. login creates an
 * account and signs it in through the AtbUserManager calls that the login screen makes.
 * openAndSync waits for the sync threads that opening a book starts. finish tears everything down.
 * Tests are expected to call start, then login, then their own work, and finally finish, because
 * the managers are process-wide singletons whose state would otherwise carry over into the next
 * test.
 */
package com.velronor.activetextbook.reader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velronor.activetextbook.reader.configure.AtbConfiguration;
import com.velronor.activetextbook.reader.network.NetworkConstants;
import com.velronor.activetextbook.reader.network.servers.BookServerManager;
import com.velronor.activetextbook.reader.resource.util.OfflineSyncManager;
import com.velronor.activetextbook.reader.user.AtbUserManager;
import com.velronor.activetextbook.reader.user.User;

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import standin.ReaderBackend;

/**
 * Test plumbing for the reading jobs: the backend stand-in on a free port with the app's server
 * setting pointed at it, and a user signed in through the app's own login calls.
 */
public final class ReaderTestSupport {

    /**
     * Every user that login creates gets this password, so a test can sign the same user in again
     * with signIn.
     */
    public static final String PASSWORD = "secret77";

    private ReaderTestSupport() {
    }

    /** Starts the stand-in and points the app's server setting (pref_key_server_url) at it. */
    public static ReaderBackend start() throws IOException {
        // Port 0 lets the backend take a free port; no proxy route is installed here, so only the
        // server setting leads the app to this backend.
        ReaderBackend backend = new ReaderBackend(0);
        ReaderHarness.useServer(backend.getUrl());
        return backend;
    }

    /**
     * Signs a new user in the way the login screen does: LOG_IN, CHECK_STATUS, ACCEPT_EULA, then the
     * user's library.
     */
    public static User login(ReaderBackend backend, String email) {
        backend.createUser(email, PASSWORD, "Test Reader");
        // Built from the server address and server type that the configuration holds after
        // useServer has run.
        User user = new User(email, PASSWORD, NetworkConstants.SERVER_ADDRESS, AtbConfiguration.CURRENT_SERVER_TYPE);
        signIn(user);
        AtbUserManager.getInstance().requestAcceptEulaSync(user);
        AtbUserManager.getInstance().initLibrary(user);
        return user;
    }

    /** LOG_IN and CHECK_STATUS for the user, as the login screen sends them. */
    public static void signIn(User user) {
        AtbUserManager manager = AtbUserManager.getInstance();
        manager.requestLoginSync(user);
        manager.requestCheckLoginStatusSync(null, user);
        // An identity check rather than equals: the manager must have made this very User object
        // its current user.
        assertTrue("signed in", manager.getCurrentUser() == user);
    }

    /**
     * Ends a test: the reader's book server stops, the user signs off as the log-off menu does and
     * the stand-in stops. The app's managers are process-wide, so nothing of one test reaches the
     * next.
     */
    public static void finish(ReaderBackend backend) throws Exception {
        BookServerManager.getInstance().stopServer();
        AtbUserManager manager = AtbUserManager.getInstance();
        // The listeners are removed before the logout, so no listener left behind by a test is
        // notified of it.
        manager.removeAllLoginListener();
        manager.removeAllLoginProgressListener();
        manager.removeAllLibraryLoadingListener();
        // A null result means no thread was started and there is nothing to wait for; otherwise
        // join waits for the logout to finish before the backend stops.
        Thread logout = manager.requestLogoutAsync();
        if (logout != null) {
            logout.join();
        }
        backend.stop();
    }

    /**
     * Opens a book (the call builds its activity) and waits for the sync with the server that this
     * opening starts: OfflineSyncManager's threads, which reload the book's user_generated files.
     * Only the threads started by the call are awaited; sync threads of a book opened or left
     * earlier in the same JVM may still be retrying against a server that has since stopped.
     */
    public static <T> T openAndSync(Callable<T> opening) throws Exception {
        // A snapshot of the live threads taken before the call; comparing it with the list
        // afterwards gives the threads that the opening started.
        Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
        T opened = opening.call();
        for (final Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                // A thread that started and ended during the call is missing from the second
                // snapshot and is not awaited.
                waitFor("sync with the server (" + thread.getName() + ")", () -> !runsSync(thread));
            }
        }
        return opened;
    }

    /** Whether the thread runs OfflineSyncManager's code, or is alive but has not begun its task yet. */
    private static boolean runsSync(Thread thread) {
        // The stack is read before the liveness check, so a thread that ends in between is counted
        // as finished rather than judged on a stale stack.
        StackTraceElement[] stack = thread.getStackTrace();
        if (!thread.isAlive()) {
            return false;
        }
        // An empty stack, or one holding only Thread's own frame, means the thread has not reached
        // its task yet; it counts as running, so the wait does not end too early.
        if (stack.length == 0 || stack.length == 1 && stack[0].getClassName().equals(Thread.class.getName())) {
            return true;
        }
        for (StackTraceElement frame : stack) {
            // startsWith also matches the nested and anonymous classes, whose names start with
            // OfflineSyncManager's name followed by $.
            if (frame.getClassName().startsWith(OfflineSyncManager.class.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the main looper until the condition holds (background work posts back to it); its clock
     * moves on with the waiting, so delayed posts run in time.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // A 60 s wall-clock limit. Each round moves the looper clock on by 50 ms and sleeps 50 ms,
        // so a post delayed by 200 ms runs after about four rounds.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // A final idle runs what became due after the last round, once the condition already
        // holds.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
