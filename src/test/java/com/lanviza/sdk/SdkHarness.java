package com.lanviza.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;


import com.lanviza.sdk.activities.WelcomeActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Collector;

/**
 * Test plumbing around the SDK. The config asset names the collector as 127.0.0.1:8087; the tests
 * run the Collector stand-in on a free port and route that address to it with a ProxySelector, so
 * the SDK's own config and client are used unchanged.
 */
final class SdkHarness {

    static final File SESSION_CONFIG = new File("src/main/assets/lanviza_session.json");

    private static final ProxySelector SYSTEM_PROXIES = ProxySelector.getDefault();

    /** The app's main activity stands in for the reader's splash screen, which -Psdk does not build. */
    public static class MainScreen extends Activity {
    }

    private SdkHarness() {
    }

    /** A collector that knows the build of the config asset, reached through the asset's endpoint. */
    static Collector startCollector() throws IOException {
        Collector collector = Collector.start(0);
        collector.addBuild(SESSION_CONFIG);
        routeCollectorTo(collector.getPort());
        return collector;
    }

    static void routeCollectorTo(final int port) {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if ("127.0.0.1".equals(uri.getHost()) && uri.getPort() == Collector.DEFAULT_PORT) {
                    return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
                }
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    static void restoreRouting() {
        ProxySelector.setDefault(SYSTEM_PROXIES);
    }

    /** A fresh SDK instance, as in a newly started app process. */
    static LanviZa resetSdk() throws Exception {
        LanviZa.getInstance(); // the upload thread of a first instance asks for the singleton while it is built
        Constructor<LanviZa> constructor = LanviZa.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        LanviZa sdk = constructor.newInstance();
        Field instance = LanviZa.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, sdk);
        return sdk;
    }

    /** WelcomeActivity's meta-data names MainScreen as the main activity. */
    static void useMainScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        ActivityInfo info = pm.getActivityInfo(new ComponentName(app, WelcomeActivity.class), PackageManager.GET_META_DATA);
        info.metaData = new Bundle();
        info.metaData.putString("com.lanviza.sdk.mainActivity", MainScreen.class.getName());
        shadowOf(pm).addOrUpdateActivity(info);
    }

    static ActivityController<WelcomeActivity> launchWelcome() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<WelcomeActivity> welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup();
        idleMain();
        return welcome;
    }

    /** Answers "Yes" to the notice dialog, when it shows. */
    static void acceptNotice() {
        AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (notice != null && notice.isShowing()) {
            notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idleMain();
        }
    }

    /** Waits for WelcomeActivity to start the main activity, then runs that activity up to resumed. */
    static ActivityController<MainScreen> followToMain(final ActivityController<WelcomeActivity> welcome) {
        final Intent[] next = new Intent[1];
        waitFor("WelcomeActivity starts the main activity", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                next[0] = shadowOf(welcome.get()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        assertNotNull(next[0].getComponent());
        if (!MainScreen.class.getName().equals(next[0].getComponent().getClassName())) {
            fail("started " + next[0].getComponent());
        }
        return Robolectric.buildActivity(MainScreen.class, next[0]).setup();
    }

    /** The launcher path: WelcomeActivity, notice accepted, then the main activity. */
    static ActivityController<MainScreen> launchApp() {
        ActivityController<WelcomeActivity> welcome = launchWelcome();
        acceptNotice();
        return followToMain(welcome);
    }

    static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls for up to 20 s, running the main looper's tasks between polls. */
    static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            idleMain();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting until " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                fail("interrupted");
            }
        }
    }
}
