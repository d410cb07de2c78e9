/*
 * Checks how the SDK treats a build whose expiry time, set on the collector, has passed or not. An
 * expired build still gets a session, but the launch is sent to WelcomeActivity with an "expire"
 * extra; that screen shows a non-cancelable dialog and starts nothing, and a screen the app opens
 * later is redirected there again. A build still before its expiry keeps its session, and the
 * periodic checker leaves the current screen alone.
 */
package com.lanviza.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.lanviza.sdk.activities.WelcomeActivity;
import com.velronor.activetextbook.reader.AtbIntents;
import com.velronor.activetextbook.reader.ReaderHarness;
import com.velronor.activetextbook.reader.view.LoginActivity;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Collector;

@RunWith(RobolectricTestRunner.class)
public class BuildExpiryTest {

    private Collector collector;
    private Collector.Build build;

    @Before
    public void setUp() throws Exception {
        collector = SdkHarness.startCollector();
        // The build handle is kept so each test can set its own expiry on it before the app
        // launches.
        build = collector.addBuild(SdkHarness.SESSION_CONFIG);
        SdkHarness.resetSdk();
    }

    @After
    public void tearDown() {
        SdkHarness.restoreRouting();
        collector.stop();
    }

    @Test
    public void expiredBuildKeepsTheExpiryScreenInFront() {
        // One minute in the past, so the build already counts as expired at the first check.
        collector.setExpiry(build, System.currentTimeMillis() - 60000);
        final ActivityController<LoginActivity> main = SdkHarness.launchApp();

        final Intent next = ReaderHarness.nextStarted("the expiry screen is started", main.get());
        assertTrue(next.hasExtra("expire"));
        assertFalse(collector.getSessions().isEmpty());

        // The login screen is paused before WelcomeActivity is built from the captured intent, as
        // when one screen hands over to the next.
        main.pause();
        ActivityController<WelcomeActivity> expiry = Robolectric.buildActivity(WelcomeActivity.class, next).setup();
        SdkHarness.idleMain();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getTitle().toString().contains("expired"));
        assertFalse(shadowOf(dialog).isCancelable());
        // the expiry screen leads nowhere else: no sign-up flow, no main activity
        assertNull(shadowOf(expiry.get()).getNextStartedActivity());

        // a screen the app opens on its own afterwards, as SplashActivity's thread does, is covered again
        ActivityController<LoginActivity> later = Robolectric.buildActivity(LoginActivity.class,
                AtbIntents.createLoginIntent(expiry.get())).setup();
        assertTrue(ReaderHarness.nextStarted("the expiry screen is started again", later.get()).hasExtra("expire"));
    }

    @Test
    public void buildBeforeItsExpiryKeepsItsSession() throws Exception {
        // An hour ahead leaves ample margin over the two and a half seconds the test runs.
        collector.setExpiry(build, System.currentTimeMillis() + 3600000);
        final ActivityController<LoginActivity> main = SdkHarness.launchApp();
        SdkHarness.waitForSession();
        assertNotNull(LanviZa.getInstance().expiryChecker);

        // the check runs every second
        Thread.sleep(2500);
        // The sleep lets at least two of the checker's runs happen; idleMain then runs whatever
        // they posted to the main looper before the session and started activity are checked.
        SdkHarness.idleMain();
        assertNotNull(LanviZa.getInstance().getSession());
        assertNull(shadowOf(main.get()).getNextStartedActivity());
    }
}
