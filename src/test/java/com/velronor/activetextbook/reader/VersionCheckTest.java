/*
 * Checks the update offer on the splash screen. The backend reports the running version and 9.0,
 * and the splash must offer 9.0 as an update instead of refusing. Tapping Update must queue
 * exactly one DownloadManager request for the backend's 9.0 APK, and the splash must then show its
 * download message.
 */
package com.velronor.activetextbook.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.provider.Settings;

import com.velronor.activetextbook.reader.view.SplashActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

/** Splash version check: a newer version offers an update (320) whose APK goes to the DownloadManager. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckTest {

    @Rule
    public final ReaderHarness harness = new ReaderHarness();

    @Before
    public void setUp() throws Exception {
        // The running version is passed first and 9.0 second; with these values the splash is
        // expected to offer 9.0 as an update.
        harness.backend.setClientVersions(ReaderManager.getAppVersionName(), "9.0");
        // the user allows installing apps from outside the store
        Settings.Secure.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
    }

    @Test
    public void newVersionOffersAnUpdateThatIsDownloaded() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String offer = ReaderHarness.waitForDialogText(splash, "Version 9.0 is available.");
        assertTrue(offer, offer.contains("Update"));

        ReaderHarness.clickInDialog(splash, "Update");

        // Robolectric's DownloadManager shadow records the requests the app queues.
        ShadowDownloadManager downloads = shadowOf((DownloadManager) splash.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        // Only one request is queued, and the test takes whichever of the first two slots holds
        // it.
        DownloadManager.Request apk = downloads.getRequest(0) != null ? downloads.getRequest(0) : downloads.getRequest(1);
        assertEquals(harness.backend.getUrl() + "/downloads/reader-9.0.apk", shadowOf(apk).getUri().toString());
        // After the request is queued, the splash must show the download message from the app's
        // strings.
        ReaderHarness.waitForDialogText(splash, splash.getString(R.string.update_app_download_message));
    }
}
