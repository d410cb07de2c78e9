/*
 * Checks what the SDK does with an uncaught exception: it records the crash and passes it on to
 * the default handler that was installed before it. A crash during a session is written to a file
 * in the app's files directory and sent under that session's token at the next launch, after which
 * the file is deleted. A crash before any session exists is sent at once under a session of its
 * own. setUp installs PreviousHandler before the SDK is reset, so the SDK finds it and chains to
 * it, and tearDown puts the JVM's earlier handler back.
 */
package com.lanviza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Collector;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {

    /** The handler the app had before LanviZa; the crash must be passed on to it. */
    static class PreviousHandler implements Thread.UncaughtExceptionHandler {
        /**
         * volatile because it is written on the crashing worker thread and read on the test
         * thread.
         */
        volatile Throwable received;

        @Override
        public void uncaughtException(Thread t, Throwable e) {
            received = e;
        }
    }

    private Collector collector;
    private final PreviousHandler previous = new PreviousHandler();
    /**
     * The JVM-wide default handler from before the test, restored in tearDown so later tests do
     * not chain into PreviousHandler.
     */
    private Thread.UncaughtExceptionHandler original;

    @Before
    public void setUp() throws Exception {
        original = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(previous);
        collector = SdkHarness.startCollector();
        SdkHarness.resetSdk();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original);
        // The crash flag is static, so it would carry into the next test's fresh SDK instance
        // unless it is cleared here.
        LanviZa.appCrashed = false;
        SdkHarness.restoreRouting();
        collector.stop();
    }

    @Test
    public void crashDuringASessionIsStoredAndSentAtTheNextStart() throws Exception {
        SdkHarness.launchApp();
        SdkHarness.waitForSession();
        final String token = LanviZa.getInstance().getSession().getToken();

        final IllegalStateException boom = new IllegalStateException("chapter index out of sync");
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                throw boom;
            }
        }, "reader-worker");
        worker.start();
        // join returns only after the worker has died, which is after the uncaught exception has
        // gone through the handlers.
        worker.join();

        assertSame(boom, previous.received);
        assertTrue(LanviZa.isAppCrashed());
        final File filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        assertEquals(1, storedCrashes(filesDir).length);

        // the next start of the app
        SdkHarness.resetSdk();
        SdkHarness.launchApp();
        SdkHarness.waitFor("the stored crash is sent and deleted", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return storedCrashes(filesDir).length == 0;
            }
        });

        // The report is filed under the crashed session's token, not under the session the new
        // launch starts.
        List<String> reports = collector.getSession(token).getCrashReports();
        assertEquals(1, reports.size());
        assertTrue(reports.get(0), reports.get(0).startsWith("Exception in thread \"reader-worker\" "
                + "java.lang.IllegalStateException: chapter index out of sync"));
    }

    @Test
    public void crashBeforeTheSessionIsSentUnderASessionOfItsOwn() throws Exception {
        // the notice screen is still open, so no session has started
        SdkHarness.launchWelcome();
        assertNull(LanviZa.getInstance().getSession());

        final IllegalStateException boom = new IllegalStateException("no tester yet");
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                throw boom;
            }
        }, "reader-startup");
        worker.start();
        worker.join();

        // the report is out before the crash is passed on
        assertSame(boom, previous.received);
        List<Collector.Session> sessions = collector.getSessions();
        assertEquals(1, sessions.size());
        List<String> reports = sessions.get(0).getCrashReports();
        assertEquals(1, reports.size());
        assertTrue(reports.get(0), reports.get(0).startsWith("Exception in thread \"reader-startup\" "
                + "java.lang.IllegalStateException: no tester yet"));
    }

    /**
     * One entry per stored crash: names in the files directory that start with lanviza-stacktrace.
     */
    private static String[] storedCrashes(File dir) {
        return dir.list(new FilenameFilter() {
            @Override
            public boolean accept(File d, String name) {
                return name.startsWith("lanviza-stacktrace");
            }
        });
    }
}
