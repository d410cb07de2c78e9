/*
 * Runs the splash twice against one backend. The first run uses 9.0 for both versions, so the
 * running client is too old; the second switches the client id, so the client is unknown. Each
 * refusal dialog is closed with its own button. The splash must then finish without starting any
 * other activity.
 */
package com.velronor.activetextbook.reader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.velronor.activetextbook.reader.view.SplashActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Splash version check refused by the server: a client older than the minimum (321) and a client
 * the server doesn't know (322) each get their dialog, and closing it ends the app without login.
 */
@RunWith(RobolectricTestRunner.class)
public class VersionRefusedTest {

    @Rule
    public final ReaderHarness harness = new ReaderHarness();

    @Test
    public void tooOldAndUnknownClientsAreStoppedAtTheSplash() throws Exception {
        // With 9.0 in both places, the app's own version is below what the server accepts.
        harness.backend.setClientVersions("9.0", "9.0");
        ActivityController<SplashActivity> tooOld = Robolectric.buildActivity(SplashActivity.class).setup();
        String dialog = ReaderHarness.waitForDialogText(tooOld.get(),
                "Version " + ReaderManager.getAppVersionName() + " is no longer supported. Please update to version 9.0.");
        // The too-old dialog offers Update, while the unknown-client dialog checked below must
        // not.
        assertTrue(dialog, dialog.contains("Update"));
        closeAndExpectTheEnd(tooOld, "Cancel");

        // The versions stay at 9.0; the changed client id is what makes the second splash show the
        // unknown-client message.
        harness.backend.setClientId("another-client");
        ActivityController<SplashActivity> unknown = Robolectric.buildActivity(SplashActivity.class).setup();
        dialog = ReaderHarness.waitForDialogText(unknown.get(),
                unknown.get().getString(R.string.validate_msg_client_wrong));
        assertFalse(dialog, dialog.contains("Update"));
        closeAndExpectTheEnd(unknown, "Close");
    }

    /** Closing the refusal finishes the splash, and no login or library follows. */
    private static void closeAndExpectTheEnd(ActivityController<SplashActivity> controller, String closeButton) {
        SplashActivity splash = controller.get();
        ReaderHarness.clickInDialog(splash, closeButton);
        ReaderHarness.waitFor("the splash finishes", splash::isFinishing);
        // A null next activity means that neither login nor library was started after the refusal.
        assertNull(shadowOf(splash).getNextStartedActivity());
        // The refused splash is taken through its lifecycle to the end before the next check
        // builds another.
        controller.pause().stop().destroy();
    }
}
