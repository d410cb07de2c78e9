/*
 * Shared setup for the SDK tests: it starts a collector on a free port and routes the config's
 * endpoint to it, replaces the LanviZa singleton, and drives the reader from its launcher to a
 * resumed login screen. Tests call startCollector and then resetSdk in setUp, and restoreRouting
 * in tearDown. launchApp runs launchWelcome, acceptNotice and followToMain in that order, and
 * waitFor and waitForSession poll while running main-looper tasks.
 */
package com.lanviza.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.lanviza.sdk.activities.WelcomeActivity;
import com.velronor.activetextbook.reader.AtbIntents;
import com.velronor.activetextbook.reader.ReaderHarness;
import com.velronor.activetextbook.reader.ReaderTestSupport;
import com.velronor.activetextbook.reader.view.LoginActivity;
import com.velronor.activetextbook.reader.view.SplashActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Collector;
import standin.ReaderBackend;

/**
 * Test plumbing around the SDK. The config asset names the collector as 127.0.0.1:8087; the tests
 * run the Collector stand-in on a free port and route that address to it with a ProxySelector, so
 * the SDK's own config and client are used unchanged. The SDK runs inside the reader: the
 * manifest's application (as TestReaderApplication, with the device side of the download service)
 * and its launcher, WelcomeActivity, which starts SplashActivity.
 */
public final class SdkHarness {

    /**
     * A relative path resolved against the directory the tests run in; the same file seeds the
     * collector's build and the tests' stored options.
     */
    static final File SESSION_CONFIG = new File("src/main/assets/lanviza_session.json");

    private SdkHarness() {
    }

    /** A collector that knows the build of the config asset, reached through the asset's endpoint. */
    static Collector startCollector() throws IOException {
        // Port 0 lets the collector pick a free port, which getPort reads back.
        Collector collector = Collector.start(0);
        collector.addBuild(SESSION_CONFIG);
        // Routing comes after addBuild, so the SDK only ever reaches a collector that already
        // knows the build.
        routeCollectorTo(collector.getPort());
        return collector;
    }

    static void routeCollectorTo(int port) {
        ReaderHarness.route(-1, port);
    }

    static void restoreRouting() {
        ReaderHarness.restoreRouting();
    }

    /** A fresh SDK instance, as in a newly started app process. */
    static LanviZa resetSdk() throws Exception {
        LanviZa.getInstance(); // the upload thread of a first instance asks for the singleton while it is built
        // Reflection gets past the private constructor; the static instance field is then
        // overwritten so getInstance returns the new object.
        Constructor<LanviZa> constructor = LanviZa.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        LanviZa sdk = constructor.newInstance();
        Field instance = LanviZa.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The target is null because instance is a static field.
        instance.set(null, sdk);
        return sdk;
    }

    /** The reader's backend on a free port, which the app's server setting names, as set before the start. */
    static ReaderBackend startReaderBackend() throws IOException {
        return ReaderTestSupport.start();
    }

    static ActivityController<WelcomeActivity> launchWelcome() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup() takes the activity through create, start and resume.
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup();
        // Idling lets the notice dialog and any posted tasks run before the controller is
        // returned.
        idleMain();
        return welcome;
    }

    /** Answers "Yes" to the notice dialog, when it shows. */
    static void acceptNotice() {
        AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // With no dialog, or one already dismissed, there is nothing to do, so callers need not
        // know whether the notice shows.
        if (notice != null && notice.isShowing()) {
            notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idleMain();
        }
    }

    /** Waits for WelcomeActivity to start the main activity its meta-data names: SplashActivity. */
    static Intent mainActivityIntent(ActivityController<WelcomeActivity> welcome) {
        Intent next = ReaderHarness.nextStarted("WelcomeActivity starts the main activity", welcome.get());
        assertNotNull(next.getComponent());
        // Any other started component fails the test, naming that component.
        if (!SplashActivity.class.getName().equals(next.getComponent().getClassName())) {
            fail("started " + next.getComponent());
        }
        return next;
    }

    /**
     * Waits for the main activity to be started, then runs the screen it opens for a reader who is
     * not signed in, the login screen, up to resumed. SplashActivity itself (a version check
     * against the reader's backend, then a second's pause on another thread) runs in
     * SessionStartTest; here it would start the login screen while a test waits for a screen the
     * SDK starts.
     */
    static ActivityController<LoginActivity> followToMain(final ActivityController<WelcomeActivity> welcome) {
        // Called only for its checks; the returned intent is not used.
        mainActivityIntent(welcome);
        // The login screen is built from the reader's own login intent, with WelcomeActivity as
        // the context.
        return Robolectric.buildActivity(LoginActivity.class, AtbIntents.createLoginIntent(welcome.get())).setup();
    }

    /** The launcher path: WelcomeActivity, notice accepted, then the app's first screen. */
    static ActivityController<LoginActivity> launchApp() {
        ActivityController<WelcomeActivity> welcome = launchWelcome();
        acceptNotice();
        return followToMain(welcome);
    }

    /** Waits until the SDK's session has started (the collector has given it a token). */
    static void waitForSession() {
        waitFor("the session has started", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // getInstance is called on each poll because resetSdk may have replaced the
                // singleton.
                return LanviZa.getInstance().getSession() != null;
            }
        });
    }

    static void idleMain() {
        ReaderHarness.idle();
    }

    /** Polls, running the main looper's tasks between polls. */
    static void waitFor(String what, BooleanSupplier condition) {
        ReaderHarness.waitFor(what, condition);
    }
}
