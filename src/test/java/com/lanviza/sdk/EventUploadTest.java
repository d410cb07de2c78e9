/*
 * Checks that activity, fragment and touch events reach the collector in batches of at most 50.
 * After a fragment resume, sixty touches are fed to the SDK: the first 50 fill a batch that is
 * sent on its own, and moving the app to the background sends the rest.
 */
package com.lanviza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.google.gson.JsonObject;
import com.velronor.activetextbook.reader.view.LoginActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Collector;

@RunWith(RobolectricTestRunner.class)
public class EventUploadTest {

    /** What the reader's library fragment hands to LanviZa.onFragmentResumed. */
    static class LibraryFragment {
    }

    private Collector collector;

    @Before
    public void setUp() throws Exception {
        collector = SdkHarness.startCollector();
        SdkHarness.resetSdk();
    }

    @After
    public void tearDown() {
        SdkHarness.restoreRouting();
        collector.stop();
    }

    @Test
    public void activityFragmentAndTouchEventsReachTheCollectorInBatches() {
        ActivityController<LoginActivity> main = SdkHarness.launchApp();
        SdkHarness.waitForSession();
        final Collector.Session session = collector.getSession(LanviZa.getInstance().getSession().getToken());

        // Any object is accepted here; its class name is what appears as a type-18 event name,
        // checked below.
        LanviZa.onFragmentResumed(new LibraryFragment());
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < 60; i++) {
            // Touch i goes to x = i and y = 2i, so the last touch, i = 59, should arrive with y =
            // 118.
            LanviZa.onDispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, i, 2 * i, 0));
        }
        // a full batch goes out on its own; the app going to the background sends the rest
        SdkHarness.waitFor("a full batch arrives", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return session.getBatches().size() >= 1;
            }
        });
        // pause().stop() sends the app to the background, which makes the SDK send the ten touches
        // left over after the full batch.
        main.pause().stop();
        SdkHarness.waitFor("all touches arrive", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return touches(session.getEvents()).size() == 60;
            }
        });

        // The first batch is exactly the full one of 50, and no batch goes over that size.
        assertEquals(50, session.getBatches().get(0).size());
        for (List<JsonObject> batch : session.getBatches()) {
            assertTrue(batch.size() <= 50);
        }
        List<String> names = new ArrayList<String>();
        for (JsonObject event : session.getEvents()) {
            // Type 18 events carry an activity or fragment name in data.name.
            if (event.get("type").getAsInt() == 18) {
                names.add(event.getAsJsonObject("data").get("name").getAsString());
            }
        }
        assertTrue(names.toString(), names.contains(LoginActivity.class.getName()));
        assertTrue(names.toString(), names.contains(LibraryFragment.class.getName()));
        List<JsonObject> touches = touches(session.getEvents());
        assertEquals(59 * 2, touches.get(59).get("y").getAsInt());
    }

    /** The data of the touch events (type 3, t 0), in order. */
    static List<JsonObject> touches(List<JsonObject> events) {
        // Shared with OfflineReplayTest; type 3 events whose t is anything other than 0 are
        // skipped.
        List<JsonObject> touches = new ArrayList<JsonObject>();
        for (JsonObject event : events) {
            if (event.get("type").getAsInt() == 3 && event.getAsJsonObject("data").get("t").getAsInt() == 0) {
                touches.add(event.getAsJsonObject("data"));
            }
        }
        return touches;
    }
}
