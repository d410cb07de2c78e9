/*
 * Checks that events recorded while the collector cannot be reached are saved to disk and replayed
 * at the next launch as an offline session. The collector's address is first routed to a port that
 * has just been closed, so no session starts, and after the activity stops, five touches land in
 * one lanviza-events file named for an anonymous session. A working collector is then started and
 * the app launched again; once the file has been deleted, the session marked offline must hold the
 * five touches in order.
 */
package com.lanviza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.gson.JsonObject;
import com.velronor.activetextbook.reader.view.LoginActivity;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.Collector;

@RunWith(RobolectricTestRunner.class)
public class OfflineReplayTest {

    private Collector collector;

    @Before
    public void setUp() throws Exception {
        SdkHarness.resetSdk();
    }

    @After
    public void tearDown() {
        SdkHarness.restoreRouting();
        // The collector is started only halfway through the test, so it is still null if the test
        // fails early.
        if (collector != null) {
            collector.stop();
        }
    }

    @Test
    public void eventsRecordedOfflineAreReplayedAtTheNextLaunch() throws Exception {
        // offline: the collector's address answers nothing, so no session starts
        Collector gone = Collector.start(0);
        // Starting on port 0 and stopping at once leaves a port that nothing listens on.
        gone.stop();
        SdkHarness.routeCollectorTo(gone.getPort());

        ActivityController<LoginActivity> main = SdkHarness.launchApp();
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < 5; i++) {
            LanviZa.onDispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10 + i, 20, 0));
        }
        main.pause().stop();
        final File dir = RuntimeEnvironment.getApplication().getFilesDir();
        SdkHarness.waitFor("the events are written to disk", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return eventFiles(dir).length == 1;
            }
        });
        assertNull(LanviZa.getInstance().getSession());
        // With no session token, the file name carries the anonymous prefix.
        assertTrue(eventFiles(dir)[0], eventFiles(dir)[0].startsWith("lanviza-events.anonymous-"));

        // back online: the next launch replays the file as an offline session
        collector = SdkHarness.startCollector();
        SdkHarness.followToMain(SdkHarness.launchWelcome());
        SdkHarness.waitFor("the file is sent and deleted", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return eventFiles(dir).length == 0;
            }
        });

        Collector.Session replayed = null;
        for (Collector.Session s : collector.getSessions()) {
            // The replay is told apart from the new online session by its offline flag; if several
            // were flagged, the last one would win.
            if (s.offline) {
                replayed = s;
            }
        }
        assertTrue(replayed != null);
        assertEquals(5, EventUploadTest.touches(replayed.getEvents()).size());
        JsonObject first = EventUploadTest.touches(replayed.getEvents()).get(0);
        assertEquals(10, first.get("x").getAsInt());
    }

    private static String[] eventFiles(File dir) {
        return dir.list(new com.lanviza.sdk.util.FileNameFilter("lanviza-events"));
    }
}
