/*
 * Each test stores options for build 7 through startSession, launches the app, waits for a
 * session, then drives one recorder and polls the collector. PasswordField and Panel note their
 * colour and alpha at every draw, so the test can see that a password field or a view marked
 * secure was drawn hidden during a capture and restored afterwards. Log input is a temporary file
 * in the kernel logger format built by entry. waitForEvent flushes the SDK's queue on every failed
 * poll, so a few events are not held back waiting for a full batch.
 */
package com.lanviza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.lanviza.sdk.log.LogFileReader;
import com.lanviza.sdk.log.LogReader;
import com.lanviza.sdk.log.LogReader2;
import com.lanviza.sdk.logcat.LogcatReader;
import com.velronor.activetextbook.reader.view.LoginActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.Collector;

/**
 * What a running session records besides the app's own events: screenshots, the log and the
 * hooks' domains.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    /** Notes its text colour each time it is drawn. */
    static class PasswordField extends EditText {
        /**
         * Grows by one per draw, including the draws made for screenshots.
         */
        final List<Integer> drawnColors = new ArrayList<Integer>();

        PasswordField(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            drawnColors.add(getCurrentTextColor());
            super.onDraw(canvas);
        }
    }

    /** Notes its alpha each time it is drawn. */
    static class Panel extends View {
        final List<Float> drawnAlphas = new ArrayList<Float>();

        Panel(Context context) {
            super(context);
        }

        @Override
        public void draw(Canvas canvas) {
            drawnAlphas.add(getAlpha());
            super.draw(canvas);
        }
    }

    private Collector collector;
    private LanviZa sdk;
    private ActivityController<LoginActivity> main;
    private Collector.Session session;

    @Before
    public void setUp() throws Exception {
        collector = SdkHarness.startCollector();
        sdk = SdkHarness.resetSdk();
    }

    @After
    public void tearDown() {
        SdkHarness.restoreRouting();
        collector.stop();
    }

    /** Runs the app with the given options (stored for the config's build) until its session has a token. */
    private void startSession(String options) {
        // commit makes the options visible before launchApp starts the SDK, which reads them for
        // build 7.
        RuntimeEnvironment.getApplication().getSharedPreferences("lanviza.preferences", Context.MODE_PRIVATE).edit()
                .putInt("buildId", 7).putString("options", options).commit();
        main = SdkHarness.launchApp();
        SdkHarness.waitForSession();
        // The token is read only after waitForSession, so getSession is not null here.
        session = collector.getSession(sdk.getSession().getToken());
    }

    private void waitForScreenshots(final int count) {
        SdkHarness.waitFor(count + " screenshots arrive", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // Uses >= so shots that arrive past the count still end the wait.
                return session.getScreenshots().size() >= count;
            }
        });
    }

    private List<JsonObject> eventsOfType(int type) {
        List<JsonObject> data = new ArrayList<JsonObject>();
        for (JsonObject event : session.getEvents()) {
            if (event.get("type").getAsInt() == type) {
                data.add(event.getAsJsonObject("data"));
            }
        }
        return data;
    }

    private void waitForEvent(String what, final int type, final String key, final String value) {
        SdkHarness.waitFor(what, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                for (JsonObject data : eventsOfType(type)) {
                    // Absent or JSON-null values are skipped, so an event without the key cannot
                    // throw inside the poll.
                    if (data.has(key) && !data.get(key).isJsonNull() && data.get(key).getAsString().equals(value)) {
                        return true;
                    }
                }
                // Flushing on each miss sends events still sitting in a batch that is not yet
                // full.
                sdk.eventQueue.flush();
                return false;
            }
        });
    }

    @Test
    public void screenshotOfTheCurrentScreenReachesTheCollectorWithPasswordsMasked() {
        startSession("video,capture-interval=200");
        PasswordField password = new PasswordField(main.get());
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        password.setText("secret");
        password.setTextColor(Color.RED);
        LinearLayout layout = new LinearLayout(main.get());
        layout.addView(password);
        main.get().setContentView(layout);
        SdkHarness.idleMain();
        // Screenshots taken before the field was added are counted out.
        int before = session.getScreenshots().size();

        // the first one may have been taken before the field was there
        waitForScreenshots(before + 2);

        // The field was drawn transparent at least once during a capture, yet its own colour is
        // back to red afterwards.
        assertTrue(password.drawnColors.toString(), password.drawnColors.contains(Color.TRANSPARENT));
        assertEquals(Color.RED, password.getCurrentTextColor());
        // before + 1 picks the second new shot, the first one sure to include the field.
        Collector.Screenshot shot = session.getScreenshots().get(before + 1);
        assertEquals(0, shot.type);
        assertTrue(shot.image.length > 0);
    }

    @Test
    public void logLinesBecomeEventsTheCorrelationGoesOnceAndASecureViewIsMasked() throws Exception {
        startSession("video,capture-interval=200");
        Panel panel = new Panel(main.get());
        // Id 4242 matches the secure-view log entry below, which marks this view for masking.
        panel.setId(4242);
        main.get().setContentView(panel);
        SdkHarness.idleMain();

        // the device log holds these entries (kernel logger format, read by the reading engine)
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        entry(log, 4, "Reader", "page 12 turned");
        // Two correlation ids are logged, but only the first is expected at the collector, even
        // after more screenshots have gone out.
        entry(log, 4, "lanviza-correlation-id", "order-1");
        entry(log, 4, "lanviza-correlation-id", "order-2");
        entry(log, 3, "lanviza-secure-viewid", "4242");
        final File device = File.createTempFile("log-main", null);
        Files.write(device.toPath(), log.toByteArray());
        // Overriding createReader points the reading engine at the temporary file instead of the
        // device log.
        LogReader reader = new LogReader(new LogSink(sdk)) {
            @Override
            protected LogcatReader createReader() {
                return new LogcatReader(this, false, device);
            }
        };
        sdk.logReader = reader;
        reader.start();

        // Type 1 events carry the log text, the tag, and the level as a letter: priority 4 arrives
        // as I.
        waitForEvent("the log line arrives", 1, "text", "page 12 turned");
        JsonObject line = eventsOfType(1).get(0);
        assertEquals("I", line.get("level").getAsString());
        assertEquals("Reader", line.get("tag").getAsString());
        SdkHarness.waitFor("the correlation arrives", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return session.getCorrelations().size() > 0;
            }
        });
        assertEquals(1, session.getCorrelations().size());
        assertTrue(session.getCorrelations().get(0), session.getCorrelations().get(0).contains("order-1"));

        SdkHarness.waitFor("the secure id is known", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return sdk.secureViewIds.contains(4242);
            }
        });
        waitForScreenshots(session.getScreenshots().size() + 2);
        // The panel was drawn with alpha 0 during a capture and is back to 1 afterwards.
        assertTrue(panel.drawnAlphas.toString(), panel.drawnAlphas.contains(0f));
        assertEquals(1f, panel.getAlpha(), 0f);
        assertEquals(1, session.getCorrelations().size());
    }

    private static void entry(ByteArrayOutputStream out, int priority, String tag, String message) {
        byte[] t = tag.getBytes(StandardCharsets.UTF_8);
        byte[] m = message.getBytes(StandardCharsets.UTF_8);
        // Payload size: priority byte, tag, NUL, message, NUL; for tag Reader and message page 12
        // turned that is 1 + 6 + 1 + 14 + 1 = 23.
        int length = 1 + t.length + 1 + m.length + 1;
        // header: length, header size 24, pid, tid, sec, nsec, euid
        byte[] header = new byte[24];
        // The length is stored little-endian in the first two bytes, so it holds at most 65535;
        // header[3] stays 0, so the header size reads 24, and pid, tid, time and euid are all
        // zero.
        header[0] = (byte) length;
        header[1] = (byte) (length >> 8);
        header[2] = 24;
        out.write(header, 0, 24);
        out.write(priority);
        out.write(t, 0, t.length);
        out.write(0);
        out.write(m, 0, m.length);
        out.write(0);
    }

    @Test
    public void withNoLogToReadTheFailureIsRecorded() {
        startSession("video");
        // no /dev/log/main and no logcat here: the file reader gives way to the logcat reader,
        // whose failure is queued as meta event 3
        sdk.logReader = new LogFileReader(new LogSink(sdk));
        // After start, the SDK's logReader field is expected to hold a LogReader2, the reader that
        // the file reader gives way to.
        sdk.logReader.start();

        // Meta events are type 16; the wait ends on one whose data.type is 3.
        waitForEvent("the failure event arrives", 16, "type", "3");
        assertTrue(sdk.logReader instanceof LogReader2);
    }

    @Test
    public void networkChangesAndLocationUpdatesBecomeEvents() {
        startSession("network,location");
        // the manager LanviZa.initialize handed on
        ConnectivityManager connectivity = com.lanviza.sdk.net.ConnectivityUtil.getConnectivity();
        // The test expects this change to surface as a type-27 event whose data.type is TYPE_WIFI.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        waitForEvent("the network change arrives", 27, "type", String.valueOf(ConnectivityManager.TYPE_WIFI));

        Location location = new Location("gps");
        location.setLatitude(52.52);
        location.setLongitude(13.405);
        // The location is handed to the SDK directly; the wait below looks for a type-26 event
        // with lat 52.52.
        LanviZa.onLocationChanged(location);

        waitForEvent("the location arrives", 26, "lat", "52.52");
    }
}
