package com.lanviza.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanviza.sdk.activities.AutoUpdateActivity;
import com.velronor.activetextbook.reader.view.LoginActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.Collector;

@RunWith(RobolectricTestRunner.class)
@Config(application = SdkHarness.ReaderOnDevice.class)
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
        new Random(6).nextBytes(apk);
        collector.setUpgrade(build, "Reader", "2.1", apk);

        final ActivityController<LoginActivity> main = SdkHarness.launchApp();
        final Intent[] next = new Intent[1];
        SdkHarness.waitFor("the update screen is started", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                next[0] = shadowOf(main.get()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        assertEquals(AutoUpdateActivity.class.getName(), next[0].getComponent().getClassName());
        assertEquals("Reader", next[0].getStringExtra("appName"));
        assertEquals("2.1", next[0].getStringExtra("newVersion"));

        final ActivityController<AutoUpdateActivity> update = Robolectric.buildActivity(AutoUpdateActivity.class, next[0]).setup();
        final Intent[] install = new Intent[1];
        SdkHarness.waitFor("the installer is started", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                install[0] = shadowOf(update.get()).getNextStartedActivity();
                return install[0] != null;
            }
        });
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertArrayEquals(apk, Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
    }
}
