/*
 * Walks the launch path from the SDK's welcome screen, through its notice dialog and the splash
 * version check, to the login screen. The ReaderHarness rule wraps each test. Its static helpers
 * launch the app, wait for dialog text, click dialog buttons by label, and follow a controller to
 * the next activity of an expected class.
 */
package com.velronor.activetextbook.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.lanviza.sdk.activities.WelcomeActivity;
import com.velronor.activetextbook.reader.view.LoginActivity;
import com.velronor.activetextbook.reader.view.SplashActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Start: the launcher's tester welcome, its notice, the splash version check, then login. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Rule
    public final ReaderHarness harness = new ReaderHarness();

    @Test
    public void launcherLeadsThroughTheNoticeAndSplashToLogin() throws Exception {
        ActivityController<? extends Activity> welcome = ReaderHarness.launch();
        // The launcher opens the SDK's welcome screen, not the splash.
        assertTrue(welcome.get() instanceof WelcomeActivity);
        ReaderHarness.waitForDialogText(welcome.get(), "NOTICE");
        // Accepting the notice is what lets the welcome go on to the splash.
        ReaderHarness.clickInDialog(welcome.get(), "Yes");

        ActivityController<SplashActivity> splash = ReaderHarness.follow(welcome, SplashActivity.class);
        ActivityController<LoginActivity> login = ReaderHarness.follow(splash, LoginActivity.class);

        // The splash ends itself once it has started login.
        assertTrue(splash.get().isFinishing());
        assertEquals(ReaderManager.getAppVersionName(), "1.0");
        // describe gives a text dump of the activity, and the login screen is recognized by its
        // Sign in text.
        assertTrue(ReaderHarness.describe(login.get()).contains("Sign in"));
    }
}
