package com.lanviza.sdk;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lanviza.sdk.activities.WelcomeActivity;
import com.velronor.activetextbook.reader.AtbIntents;
import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.ReaderApplication;
import com.velronor.activetextbook.reader.ReaderManager;
import com.velronor.activetextbook.reader.services.AtbDownloadService;
import com.velronor.activetextbook.reader.view.LoginActivity;
import com.velronor.activetextbook.reader.view.SplashActivity;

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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Collector;
import standin.ReaderBackend;

/**
 * Test plumbing around the SDK. The config asset names the collector as 127.0.0.1:8087; the tests
 * run the Collector stand-in on a free port and route that address to it with a ProxySelector, so
 * the SDK's own config and client are used unchanged. The SDK runs inside the reader: the
 * manifest's application and its launcher, WelcomeActivity, which starts SplashActivity.
 */
public final class SdkHarness {

    static final File SESSION_CONFIG = new File("src/main/assets/lanviza_session.json");

    private static final ProxySelector SYSTEM_PROXIES = ProxySelector.getDefault();

    /**
     * The manifest's ReaderApplication with the part of the device Robolectric leaves out: for the
     * app's startService and bindService the system creates AtbDownloadService and hands the
     * connection its binder (Robolectric would hand it null).
     */
    public static class ReaderOnDevice extends ReaderApplication {
        @Override
        public void onCreate() {
            ServiceController<AtbDownloadService> service = Robolectric.buildService(AtbDownloadService.class,
                    new Intent(this, AtbDownloadService.class));
            shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, AtbDownloadService.class),
                    service.get().new LocalBinder());
            super.onCreate();
            service.create().startCommand(0, 1);
        }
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

    /** The reader's backend on a free port, which the app's server setting names, as set before the start. */
    static ReaderBackend startReaderBackend() throws IOException {
        ReaderBackend backend = new ReaderBackend(0);
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_server_url), backend.getUrl()).commit();
        ReaderManager.loadConfig();
        return backend;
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

    /** Waits for WelcomeActivity to start the main activity its meta-data names: SplashActivity. */
    static Intent mainActivityIntent(final ActivityController<WelcomeActivity> welcome) {
        final Intent[] next = new Intent[1];
        waitFor("WelcomeActivity starts the main activity", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                next[0] = shadowOf(welcome.get()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        assertNotNull(next[0].getComponent());
        if (!SplashActivity.class.getName().equals(next[0].getComponent().getClassName())) {
            fail("started " + next[0].getComponent());
        }
        return next[0];
    }

    /**
     * Waits for the main activity to be started, then runs the screen it opens for a reader who is
     * not signed in, the login screen, up to resumed. SplashActivity itself (a version check
     * against the reader's backend, then a second's pause on another thread) runs in
     * SessionStartTest; here it would start the login screen while a test waits for a screen the
     * SDK starts.
     */
    static ActivityController<LoginActivity> followToMain(final ActivityController<WelcomeActivity> welcome) {
        mainActivityIntent(welcome);
        return Robolectric.buildActivity(LoginActivity.class, AtbIntents.createLoginIntent(welcome.get())).setup();
    }

    /** The launcher path: WelcomeActivity, notice accepted, then the app's first screen. */
    static ActivityController<LoginActivity> launchApp() {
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
