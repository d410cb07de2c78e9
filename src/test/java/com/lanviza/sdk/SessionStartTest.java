package com.lanviza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.Build;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Collector;

@RunWith(RobolectricTestRunner.class)
public class SessionStartTest {

    private Collector collector;

    @Before
    public void setUp() throws Exception {
        collector = SdkHarness.startCollector();
        SdkHarness.resetSdk();
        SdkHarness.useMainScreen();
    }

    @After
    public void tearDown() {
        SdkHarness.restoreRouting();
        collector.stop();
    }

    @Test
    public void launcherStartsTheMainActivityAndTheSessionGetsAToken() {
        SdkHarness.launchApp();

        SdkHarness.waitFor("the session has started", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return LanviZa.getInstance().getSession() != null;
            }
        });
        Collector.Session started = collector.getSessions().get(0);
        assertEquals(1, collector.getSessions().size());
        assertEquals(started.token, LanviZa.getInstance().getSession().getToken());
        assertFalse(started.offline);
        assertNull(started.tester);
        assertEquals(Build.MODEL, started.deviceData.get("deviceModel").getAsString());
    }
}
