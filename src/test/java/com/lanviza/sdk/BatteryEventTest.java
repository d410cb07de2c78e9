/*
 * Checks that an ACTION_BATTERY_CHANGED broadcast ends up at the collector as exactly one event
 * carrying level, scale and plug state, once the battery option is stored for the config's build.
 * setUp starts the collector, then replaces the SDK, then writes the options, so the fresh SDK
 * finds them when the app launches. The test then launches, waits for a session, broadcasts, and
 * polls the collector until the event shows up.
 */
package com.lanviza.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.util.ArrayList;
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
public class BatteryEventTest {

    private Collector collector;

    @Before
    public void setUp() throws Exception {
        collector = SdkHarness.startCollector();
        SdkHarness.resetSdk();
        // options stored for this build replace the asset's: the asset's plus "battery"
        JsonObject config = JsonParser.parseString(Files.readString(SdkHarness.SESSION_CONFIG.toPath())).getAsJsonObject();
        // commit() writes the preferences synchronously, so the options are in place before
        // launchApp starts the SDK that reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("lanviza.preferences", Context.MODE_PRIVATE).edit()
                .putInt("buildId", config.get("build").getAsInt())
                .putString("options", config.get("options").getAsString() + ",battery")
                .commit();
    }

    @After
    public void tearDown() {
        SdkHarness.restoreRouting();
        collector.stop();
    }

    @Test
    public void batteryBroadcastBecomesAnEvent() {
        SdkHarness.launchApp();
        SdkHarness.waitForSession();
        // The collector keeps events per session token, and the token exists only after
        // waitForSession has seen a session.
        final Collector.Session session = collector.getSession(LanviZa.getInstance().getSession().getToken());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 42)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        // idleMain runs the main looper so the broadcast reaches its receivers; flush then sends
        // the queued event instead of leaving it waiting for a fuller batch.
        SdkHarness.idleMain();
        LanviZa.getInstance().eventQueue.flush();
        SdkHarness.waitFor("the battery event reaches the collector", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !batteryEvents(session).isEmpty();
            }
        });

        List<JsonObject> events = batteryEvents(session);
        assertEquals(1, events.size());
        JsonObject data = events.get(0).getAsJsonObject("data");
        assertEquals(42, data.get("level").getAsInt());
        assertEquals(100, data.get("scale").getAsInt());
        assertEquals(BatteryManager.BATTERY_PLUGGED_USB, data.get("plugged").getAsInt());
    }

    /**
     * Keeps, in arrival order, the events of type 7, the type this test expects the broadcast to
     * produce.
     */
    private static List<JsonObject> batteryEvents(Collector.Session session) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject event : session.getEvents()) {
            if (event.get("type").getAsInt() == 7) {
                found.add(event);
            }
        }
        return found;
    }
}
