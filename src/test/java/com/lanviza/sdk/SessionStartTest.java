/*
 * Runs the app's start under Robolectric against a local collector and reader backend. It checks
 * that the first start opens exactly one session, and that build options the collector hands out
 * take effect only from the following start. setUp starts both servers before resetting the SDK,
 * and tearDown restores routing before stopping them, in reverse order, so each test begins from a
 * reset SDK with live servers.
 */
package com.lanviza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import com.lanviza.sdk.activities.WelcomeActivity;
import com.velronor.activetextbook.reader.view.SplashActivity;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Collector;
import standin.ReaderBackend;

@RunWith(RobolectricTestRunner.class)
public class SessionStartTest {

    /**
     * Local collector that records sessions and builds, and can set options on a build.
     */
    private Collector collector;
    /**
     * Local reader backend that the splash screen's version check talks to.
     */
    private ReaderBackend backend;

    @Before
    public void setUp() throws Exception {
        collector = SdkHarness.startCollector();
        backend = SdkHarness.startReaderBackend();
        SdkHarness.resetSdk();
    }

    @After
    public void tearDown() {
        SdkHarness.restoreRouting();
        backend.stop();
        collector.stop();
    }

    @Test
    public void launcherStartsTheMainActivityAndTheSessionGetsAToken() {
        ActivityController<WelcomeActivity> welcome = SdkHarness.launchWelcome();
        // The notice has to be accepted before the welcome screen hands off to the app's main
        // activity, whose intent mainActivityIntent takes from this controller.
        SdkHarness.acceptNotice();
        // the main activity as on the device: it checks the client version with the reader's
        // backend, then opens the login screen and finishes
        final ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class,
                SdkHarness.mainActivityIntent(welcome)).setup();

        // The session opens asynchronously, so the test waits before reading the collector.
        // Exactly one session must exist, and its token must equal the one the SDK holds.
        SdkHarness.waitForSession();
        Collector.Session started = collector.getSessions().get(0);
        assertEquals(1, collector.getSessions().size());
        assertEquals(started.token, LanviZa.getInstance().getSession().getToken());
        // With no device account added in this class, the session is online and has no tester, and
        // the device data reports the same model as Build.MODEL.
        assertFalse(started.offline);
        assertNull(started.tester);
        assertEquals(Build.MODEL, started.deviceData.get("deviceModel").getAsString());

        // The splash finishes only after its version check returns, so finishing is polled instead
        // of asserted right after setup.
        SdkHarness.waitFor("SplashActivity goes on to the next screen", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return splash.get().isFinishing();
            }
        });
    }

    @Test
    public void optionsTheCollectorGivesTheBuildApplyFromTheNextStart() throws Exception {
        // Options go on the first build the collector knows, as a comma-separated list naming
        // video and battery.
        collector.setOptions(collector.getBuilds().get(0), "video,battery");
        SdkHarness.launchApp();
        SdkHarness.waitForSession();
        // The running start keeps the options it began with, so the battery receiver is still off
        // even though the collector named battery.
        assertFalse(LanviZa.getInstance().getOptions().isBatteryReceiverEnabled());

        // The reset stands for the next app start. Opening the welcome screen alone is enough to
        // apply the options stored during the first start, which turns the battery receiver on.
        SdkHarness.resetSdk();
        SdkHarness.launchWelcome();
        assertTrue(LanviZa.getInstance().getOptions().isBatteryReceiverEnabled());
    }
}
