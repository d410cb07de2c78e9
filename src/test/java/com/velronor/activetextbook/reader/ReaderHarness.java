/*
 * Drives the reader app under Robolectric as a device would, for tests that use it as a JUnit
 * rule. Before each test it starts a ReaderBackend and a Collector on free ports. It points the
 * server setting at the backend and installs a JVM-wide ProxySelector that sends the fixed
 * loopback ports of the store and the collector to those two ports. After each test, stop puts the
 * saved selector back and shuts both down. Static helpers build activities, follow the intents
 * they start, pass activity results back and drive the main looper. They poll background work
 * until a condition holds, type into and click views and dialogs, and render a screen or its
 * dialogs as text for assertions and failure messages.
 */
package com.velronor.activetextbook.reader;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.velronor.activetextbook.reader.view.LibraryActivity;
import com.velronor.activetextbook.reader.view.LoginActivity;

import standin.Collector;
import standin.ReaderBackend;

/**
 * Runs the reader under Robolectric the way the device would: the stand-ins on this machine, the
 * system side of the started and bound download service, the launcher activity and then each
 * activity the app starts. Also reads a screen back as text (activity, visible texts, dialogs).
 * As a test's rule it starts the stand-ins before the test and stops them after it.
 */
public final class ReaderHarness extends ExternalResource {

    /** Port of the store in the app's resources (const_store_url); there is no setting for it. */
    static final int STORE_PORT = 8086;

    /**
     * Captured once when the class loads, before any route call replaces the default;
     * restoreRouting puts this selector back.
     */
    private static final ProxySelector SYSTEM_PROXIES = ProxySelector.getDefault();

    /**
     * Set by startStandIns and null until then; stop checks for null so that it is harmless if
     * starting failed early.
     */
    public ReaderBackend backend;
    public Collector collector;

    /**
     * Starts the backend and the collector on free ports. The server setting (pref_key_server_url)
     * points at the backend; the store and the collector addresses, which have no setting, reach
     * their stand-ins through a proxy route of their configured ports.
     */
    public void startStandIns() throws IOException {
        // Port 0 lets each server take a free port; getPort then reports the port that was chosen.
        backend = new ReaderBackend(0);
        collector = Collector.start(0);
        // The path is relative, so the tests must run with the module directory as the working
        // directory.
        collector.addBuild(new java.io.File("src/main/assets/lanviza_session.json"));
        route(backend.getPort(), collector.getPort());
        useServer(backend.getUrl());
    }

    @Override
    protected void before() throws IOException {
        startStandIns();
    }

    @Override
    protected void after() {
        // JUnit calls after even when the test fails, so the next test begins with the saved proxy
        // selector and no servers left running.
        stop();
    }

    /** Sets the server URL setting and applies it as the app does at start. */
    public static void useServer(String url) {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the new URL is already stored when loadConfig reads the
        // settings.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_server_url), url).commit();
        ReaderManager.loadConfig();
    }

    /** Routes the store's and the collector's configured ports to these ports (-1: not routed). */
    public static void route(final int storePort, final int collectorPort) {
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if ("127.0.0.1".equals(uri.getHost())) {
                    int to = uri.getPort() == STORE_PORT ? storePort
                            : uri.getPort() == Collector.DEFAULT_PORT ? collectorPort : -1;
                    if (to > 0) {
                        return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", to)));
                    }
                }
                return Collections.singletonList(Proxy.NO_PROXY);
            }

            // Empty, so a failed connection is neither retried nor recorded here.
            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    public static void restoreRouting() {
        ProxySelector.setDefault(SYSTEM_PROXIES);
    }

    public void stop() {
        // The routing is restored before the servers stop.
        restoreRouting();
        if (backend != null) {
            backend.stop();
        }
        if (collector != null) {
            collector.stop();
        }
    }

    /** The activity the launcher starts: MAIN/LAUNCHER of this package. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The query reads the manifest that Robolectric loaded; if several activities declare the
        // launcher category, the first match is used.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        if (found.isEmpty()) {
            fail("no launcher activity");
        }
        // An explicit component is required, because start loads the class from the component
        // name; NEW_TASK is set as the launcher sets it.
        launcher.setClassName(app, found.get(0).activityInfo.name).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return start(launcher);
    }

    /**
     * Signs in on the login screen (started as Splash starts it) and accepts the licence agreement;
     * returns the library the app opens then.
     */
    public static ActivityController<LibraryActivity> signIn(String email, String password)
            throws ClassNotFoundException {
        ActivityController<LoginActivity> login = submitLogin(email, password);
        waitForDialogText(login.get(), "Accept");
        clickInDialog(login.get(), "Accept");
        return follow(login, LibraryActivity.class);
    }

    /** Opens the login screen as Splash starts it, types e-mail and password and taps the login button. */
    public static ActivityController<LoginActivity> submitLogin(String email, String password) {
        // setup takes the activity through create, start, post-create, resume and visible, so the
        // views exist and accept input before typing.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                AtbIntents.createLoginIntent(RuntimeEnvironment.getApplication())).setup();
        type(login.get(), R.id.email_box, email);
        type(login.get(), R.id.password_box, password);
        click(login.get(), R.id.login_btn);
        return login;
    }

    @SuppressWarnings("unchecked")
    static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        // The intent must be explicit, because the class comes from the component's name; an
        // unknown name makes Class.forName throw ClassNotFoundException.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        // Runs whatever the new activity posted to the main looper while it was coming up.
        idle();
        return controller;
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> start(Intent intent, Class<T> type) {
        // The same as start(Intent), but the class is given directly, so the intent's component is
        // not read.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /**
     * Waits until the current activity (or the app) starts another one, then takes the current one
     * down as the system would and brings the new one up.
     */
    public static ActivityController<? extends Activity> follow(final ActivityController<? extends Activity> current)
            throws ClassNotFoundException {
        // The message names the current screen, so a timeout shows where the flow stopped.
        Intent next = nextStarted(current.get().getLocalClassName() + " starts the next screen", current.get());
        // Pause and stop as the system does when another activity covers this one; the activity is
        // destroyed only if it called finish, so an activity left in the back stack keeps its
        // state.
        current.pause().stop();
        if (current.get().isFinishing()) {
            current.destroy();
        }
        return start(next);
    }

    /** Waits until the activity (or the app) starts another activity, and returns its intent. */
    public static Intent nextStarted(String what, final Activity activity) {
        final Intent[] next = new Intent[1];
        waitFor(what, new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                // A startActivity on the activity is recorded on its own shadow, and a start made
                // through the application context is recorded on the application's shadow, so both
                // are polled; getNextStartedActivity removes the intent it returns, so each
                // started intent is returned only once.
                next[0] = shadowOf(activity).getNextStartedActivity();
                if (next[0] == null) {
                    next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                }
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Expects the activity to start one of the given class, and returns its controller. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> follow(ActivityController<? extends Activity> current,
            Class<T> expected) throws ClassNotFoundException {
        ActivityController<? extends Activity> next = follow(current);
        // The returned controller is already set up even on a mismatch; fail then ends the test
        // with the names of both classes.
        if (!expected.isInstance(next.get())) {
            fail("expected " + expected.getSimpleName() + " but " + next.get().getClass().getSimpleName() + " started");
        }
        return (ActivityController<T>) next;
    }

    /**
     * The finished activity's result goes back to the one that started it for a result, which
     * comes to the front again.
     */
    public static void returnResult(ActivityController<? extends Activity> caller,
            ActivityController<? extends Activity> finished) {
        // Follows the platform's order: the finished activity pauses, the caller receives the
        // result and comes back through restart, start and resume, and only then is the finished
        // activity stopped and destroyed.
        finished.pause();
        // The finished activity's own intent lets receiveResult find the request code under which
        // the caller started it.
        shadowOf(caller.get()).receiveResult(finished.get().getIntent(), shadowOf(finished.get()).getResultCode(),
                shadowOf(finished.get()).getResultIntent());
        caller.restart().start().resume();
        finished.stop().destroy();
        idle();
    }

    public static void idle() {
        // Runs the main looper's tasks that are due now, without advancing its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Polls for up to 30 s, running the main looper's tasks between polls. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // A wall-clock deadline, because background threads work in real time: each round idles
        // the looper, tests the condition and sleeps 50 ms. The condition is tested once more
        // after the 30000 ms have passed, before the timeout is reported.
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting until " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // The interrupt flag is set again before failing, so the runner can see that the
                // thread was interrupted.
                Thread.currentThread().interrupt();
                fail("interrupted");
            }
        }
    }

    /** Waits until a shown dialog (plain or fragment) contains the text, and returns its texts. */
    public static String waitForDialogText(final Activity activity, final String text) {
        // A one-element array lets the anonymous condition hand back the text of the dialog that
        // matched.
        final String[] found = new String[1];
        waitFor("a dialog shows \"" + text + "\"", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                for (String one : dialogs(activity)) {
                    if (one.contains(text)) {
                        found[0] = one;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** Clicks the button (or any view) with this text in a shown dialog. */
    public static void clickInDialog(Activity activity, String text) {
        // Dialogs are searched oldest first, so if two dialogs hold a view with the same text, the
        // older one's view is clicked.
        for (Dialog d : shownDialogs(activity)) {
            View v = withText(d.getWindow().getDecorView(), text);
            if (v != null) {
                v.performClick();
                // Runs what the click posted before returning, so callers see its effect right
                // away.
                idle();
                return;
            }
        }
        // The failure lists the texts of the shown dialogs, to show what was on screen instead.
        fail("no dialog button \"" + text + "\" in " + dialogs(activity));
    }

    /** Types into the edit box with this id, which takes the focus as a tap would give it. */
    public static void type(Activity activity, int id, String text) {
        EditText box = (EditText) activity.findViewById(id);
        box.requestFocus();
        // Syncing before setText makes getCurrentFocus return this box while its text changes, as
        // on a device after a tap.
        syncFocus(activity);
        box.setText(text);
    }

    public static void click(Activity activity, int id) {
        // The focus is synced first, so any code behind the click that reads the activity's
        // current focus sees the box that was last typed into.
        syncFocus(activity);
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * Robolectric's activity keeps its own focused view rather than asking the window: give it the
     * window's focus, or the first focusable view, which a device focuses when the window shows.
     */
    private static void syncFocus(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        if (decor.findFocus() == null) {
            decor.requestFocus();
        }
        // findFocus is still null when nothing in the window can take focus, and the shadow then
        // reports no focused view.
        shadowOf(activity).setCurrentFocus(decor.findFocus());
    }

    /** The first shown view of this type under the view. */
    public static <T extends View> T find(View view, Class<T> type) {
        // A view that is invisible or gone ends the search for its whole subtree, so a hidden view
        // is never returned; the search goes depth first, in child order.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View withText(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares characters, so a styled CharSequence matches an equal String; the
        // whole text must match, and a substring does not count.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // Reading a screen
    // ---------------------------------------------------------------------------------------------

    /** The screen as text: activity name, action bar tabs, visible texts, then each shown dialog. */
    public static String describe(Activity activity) {
        StringBuilder sb = new StringBuilder();
        sb.append("== ").append(activity.getClass().getSimpleName()).append('\n');
        ActionBar bar = activity.getActionBar();
        if (bar != null && bar.getNavigationMode() == ActionBar.NAVIGATION_MODE_TABS) {
            sb.append("   tabs:");
            for (int i = 0; i < bar.getTabCount(); i++) {
                // The selected tab is shown in brackets; for example, tabs A and B with A selected
                // read "tabs: [A] B".
                sb.append(i == bar.getSelectedNavigationIndex() ? " [" : " ").append(bar.getTabAt(i).getText())
                        .append(i == bar.getSelectedNavigationIndex() ? "]" : "");
            }
            sb.append('\n');
        }
        List<String> texts = new ArrayList<String>();
        texts(activity.getWindow().getDecorView(), texts);
        for (String t : texts) {
            sb.append("   ").append(t).append('\n');
        }
        for (String d : dialogs(activity)) {
            // A dialog's line breaks become " | ", so each dialog stays on a single line of the
            // description.
            sb.append("   -- dialog: ").append(d.replace("\n", " | ")).append('\n');
        }
        return sb.toString();
    }

    /** Texts of the dialogs now shown, each headed by its class (a fragment's, for a dialog fragment). */
    public static List<String> dialogs(Activity activity) {
        List<String> result = new ArrayList<String>();
        for (Dialog d : shownDialogs(activity)) {
            String name = d.getClass().getSimpleName();
            // A dialog owned by a DialogFragment is named after the fragment's class, which tells
            // apart fragments that share a dialog class; a plain dialog keeps its own class name.
            if (activity instanceof FragmentActivity) {
                for (Fragment f : fragments((FragmentActivity) activity)) {
                    if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() == d) {
                        name = f.getClass().getSimpleName();
                    }
                }
            }
            result.add(name + ": " + dialogText(d));
        }
        return result;
    }

    /** Dialogs now shown, oldest first. */
    public static List<Dialog> shownDialogs(Activity activity) {
        List<Dialog> result = new ArrayList<Dialog>();
        // ShadowDialog lists every dialog shown during the test, including dismissed dialogs and
        // those of other activities; the isShowing check and the context check narrow the list to
        // this activity's current dialogs.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            Context c = d.getContext();
            // A dialog's context can be a wrapper around the activity; unwrapping until an
            // Activity is reached lets the identity check compare against the activity itself.
            while (!(c instanceof Activity) && c instanceof ContextWrapper) {
                c = ((ContextWrapper) c).getBaseContext();
            }
            if (d.isShowing() && c == activity) {
                result.add(d);
            }
        }
        return result;
    }

    /** The fragments added to the activity (this support library version has no getFragments). */
    @SuppressWarnings("unchecked")
    public static List<Fragment> fragments(FragmentActivity activity) {
        try {
            // Reads the private mAdded list of the support FragmentManager's implementation class,
            // which getClass reaches. A copy is returned, with null turned into an empty list, so
            // callers can iterate it even while fragments change.
            java.lang.reflect.Field added = activity.getSupportFragmentManager().getClass().getDeclaredField("mAdded");
            added.setAccessible(true);
            List<Fragment> list = (List<Fragment>) added.get(activity.getSupportFragmentManager());
            return list == null ? new ArrayList<Fragment>() : new ArrayList<Fragment>(list);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test as an error, rather than passing quietly with an
            // empty list.
            throw new AssertionError(e);
        }
    }

    private static String dialogText(Dialog d) {
        List<String> texts = new ArrayList<String>();
        texts(d.getWindow().getDecorView(), texts);
        StringBuilder sb = new StringBuilder();
        for (String t : texts) {
            // A separator goes before every text except the first, so the result has no leading or
            // trailing newline.
            sb.append(sb.length() == 0 ? "" : "\n").append(t);
        }
        return sb.toString();
    }

    private static void texts(View view, List<String> out) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText();
            // Empty texts are skipped. An EditText's text is shown in brackets; when the box is
            // empty, its hint is shown in brackets instead, so an empty box with the hint Password
            // reads [Password].
            if (text != null && text.length() > 0) {
                out.add(view instanceof EditText ? "[" + text + "]" : text.toString());
            } else if (view instanceof EditText && tv.getHint() != null) {
                out.add("[" + tv.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }
}
