/*
 * A Robolectric end-to-end check of the upgrade flow. The collector offers a newer build,
 * launching the app must start AutoUpdateActivity, and that activity must start the package
 * installer on a file holding exactly the offered bytes. setUp and tearDown wrap every test so the
 * collector and the SDK routing do not carry over into other tests.
 */
package com.lanviza.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.lanviza.sdk.activities.AutoUpdateActivity;
import com.velronor.activetextbook.reader.ReaderHarness;
import com.velronor.activetextbook.reader.view.LoginActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.Collector;

@RunWith(RobolectricTestRunner.class)
public class AutoUpdateTest {

    private Collector collector;
    private Collector.Build build;

    @Before
    public void setUp() throws Exception {
        collector = SdkHarness.startCollector();
        build = collector.addBuild(SdkHarness.SESSION_CONFIG);
        SdkHarness.resetSdk();
    }

    @After
    public void tearDown() {
        SdkHarness.restoreRouting();
        collector.stop();
    }

    @Test
    public void updateAnswerOpensAutoUpdateWhichDownloadsAndInstallsTheFile() throws Exception {
        byte[] apk = new byte[300 * 1024];
        // The fixed seed gives the same 307,200 bytes on every run, so the final byte comparison
        // is reproducible.
        new Random(6).nextBytes(apk);
        // The app name and version offered here are the values that the update screen's extras
        // must carry.
        collector.setUpgrade(build, "Reader", "2.1", apk);

        final ActivityController<LoginActivity> main = SdkHarness.launchApp();
        final Intent next = ReaderHarness.nextStarted("the update screen is started", main.get());
        assertEquals(AutoUpdateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("Reader", next.getStringExtra("appName"));
        assertEquals("2.1", next.getStringExtra("newVersion"));

        // setup() drives the activity through create, start and resume, and the install intent
        // must follow from that alone.
        final ActivityController<AutoUpdateActivity> update = Robolectric.buildActivity(AutoUpdateActivity.class, next).setup();
        final Intent install = ReaderHarness.nextStarted("the installer is started", update.get());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The path of the intent's data URI is read as a local file, whose bytes must equal the
        // offered ones exactly.
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }
}
