/*
 * Walks the reader from its launcher through each screen a new user meets and prints each one. The
 * screens are the welcome notice, the splash version check, login and registration, then the
 * licence, both library tabs, settings and log-out. Each step acts on the current activity, and
 * follow then hands over the controller of the activity that it started, so the steps only work in
 * this order. The harness is a plain field here, not a rule, so setUp and tearDown are what start
 * and stop its backend and collector. The tour makes no assertions of its own.
 */
package com.velronor.activetextbook.reader;

import static com.velronor.activetextbook.reader.ReaderHarness.click;
import static com.velronor.activetextbook.reader.ReaderHarness.clickInDialog;
import static com.velronor.activetextbook.reader.ReaderHarness.follow;
import static com.velronor.activetextbook.reader.ReaderHarness.type;
import static com.velronor.activetextbook.reader.ReaderHarness.waitForDialogText;

import android.app.Activity;

import com.velronor.activetextbook.reader.view.LibraryActivity;
import com.velronor.activetextbook.reader.view.LoginActivity;
import com.velronor.activetextbook.reader.view.ReaderSettingActivity;
import com.velronor.activetextbook.reader.view.RegistrationActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;


/**
 * The start command (README): starts the stand-ins, runs the reader from its launcher as Android
 * would and prints each screen it reaches, registering an account through the app and logging in
 * with it. Its name keeps it out of the normal test run; run it with
 * mvn -B -ntp -q test -Dtest=StartTour -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartTour {

    /**
     * The account is registered through the app during the tour and then used for the login.
     */
    private static final String EMAIL = "reader@example.org";
    private static final String PASSWORD = "secret12";

    private final ReaderHarness harness = new ReaderHarness();

    @Before
    public void setUp() throws Exception {
        harness.startStandIns();
        System.out.println("Stand-ins: reader backend " + harness.backend.getUrl() + ", collector on port "
                + harness.collector.getPort());
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    /**
     * Prints a heading for the step, followed by the harness's text rendering of the activity.
     */
    private static void show(String step, Activity activity) {
        System.out.println("\n# " + step);
        System.out.print(ReaderHarness.describe(activity));
    }

    @Test
    public void tour() throws Exception {
        // launch starts the app as the launcher would; the first screen is a welcome with a notice
        // dialog.
        ActivityController<? extends Activity> welcome = ReaderHarness.launch();
        show("launcher: the tester welcome with its notice", welcome.get());
        // Answering the notice with Yes lets the welcome screen move on to the splash.
        clickInDialog(welcome.get(), "Yes");

        // follow without a class accepts whichever activity the welcome screen started.
        ActivityController<? extends Activity> splash = follow(welcome);
        show("splash: client version check", splash.get());

        ActivityController<LoginActivity> login = follow(splash, LoginActivity.class);
        show("login", login.get());

        click(login.get(), R.id.create_account_btn);
        ActivityController<RegistrationActivity> registration = follow(login, RegistrationActivity.class);
        type(registration.get(), R.id.name_box, "Rita Reader");
        type(registration.get(), R.id.email_box, EMAIL);
        type(registration.get(), R.id.password_box, PASSWORD);
        type(registration.get(), R.id.confirm_password_box, PASSWORD);
        show("registration, filled in", registration.get());
        click(registration.get(), R.id.create_account_btn);
        ReaderHarness.waitFor("the registration finishes", () -> registration.get().isFinishing());
        // The registration must have finished before its result is handed back to the login
        // screen.
        ReaderHarness.returnResult(login, registration);
        show("login, back from registration", login.get());
        // Dismisses the dialog shown on return from registration before logging in.
        clickInDialog(login.get(), "OK");

        // No credentials are typed; the login uses the values that registration left in the form.
        click(login.get(), R.id.login_btn);
        waitForDialogText(login.get(), "Accept");
        show("login: the licence agreement", login.get());
        clickInDialog(login.get(), "Accept");

        ActivityController<LibraryActivity> library = follow(login, LibraryActivity.class);
        show("library: the store", library.get());
        // Navigation item 1 is the second tab, printed below as my books; idle lets the tab's work
        // run before it is printed.
        library.get().getActionBar().setSelectedNavigationItem(1);
        ReaderHarness.idle();
        show("library: my books", library.get());

        shadowOf(library.get()).clickMenuItem(R.id.action_setttings);
        ActivityController<ReaderSettingActivity> settings = follow(library, ReaderSettingActivity.class);
        show("settings", settings.get());
        // Robolectric controllers don't move activities through their lifecycle on their own, so
        // settings is torn down and the library resumed by hand before its menu is used again.
        settings.pause().stop().destroy();
        library.resume();

        // Logging out is expected to return to the login screen.
        shadowOf(library.get()).clickMenuItem(R.id.action_log_out);
        ActivityController<LoginActivity> again = follow(library, LoginActivity.class);
        show("logged off", again.get());
    }
}
