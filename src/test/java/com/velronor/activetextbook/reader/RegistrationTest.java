/*
 * Drives a new sign-up end to end on Robolectric. The login screen opens the registration form,
 * and the test fills in and submits the form. The form's result is handed back to the login
 * screen, and the login then goes through with the new account. The harness rule supplies the
 * backend that records the account and the licence acceptance. The assertions read that backend,
 * and the user manager's current user, once the library has opened.
 */
package com.velronor.activetextbook.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velronor.activetextbook.reader.user.AtbUserManager;
import com.velronor.activetextbook.reader.view.LibraryActivity;
import com.velronor.activetextbook.reader.view.LoginActivity;
import com.velronor.activetextbook.reader.view.RegistrationActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Registration: the form, the store sign-up, then a login with the new account. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Rule
    public final ReaderHarness harness = new ReaderHarness();

    @Test
    public void newAccountFillsTheLoginAndSignsIn() throws Exception {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the clicks that follow.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                AtbIntents.createLoginIntent(RuntimeEnvironment.getApplication())).setup();
        ReaderHarness.click(login.get(), R.id.create_account_btn);
        ActivityController<RegistrationActivity> form = ReaderHarness.follow(login, RegistrationActivity.class);
        ReaderHarness.type(form.get(), R.id.name_box, "Nora New");
        ReaderHarness.type(form.get(), R.id.email_box, "nora@example.org");
        ReaderHarness.type(form.get(), R.id.password_box, "secret12");
        ReaderHarness.type(form.get(), R.id.confirm_password_box, "secret12");
        ReaderHarness.click(form.get(), R.id.create_account_btn);
        // The result is passed back only after the form has finished, so the login screen receives
        // the outcome of a completed sign-up.
        ReaderHarness.waitFor("the sign-up finishes", () -> form.get().isFinishing());

        // No credentials are typed before the login click below, so the login relies on the values
        // the returned result put into its form.
        ReaderHarness.returnResult(login, form);
        ReaderHarness.waitForDialogText(login.get(), "Your account was created.");
        ReaderHarness.clickInDialog(login.get(), "OK");
        ReaderHarness.click(login.get(), R.id.login_btn);
        // On the first sign-in a licence dialog appears; accepting it is what hasAcceptedEula
        // checks at the end.
        ReaderHarness.waitForDialogText(login.get(), "Accept");
        ReaderHarness.clickInDialog(login.get(), "Accept");
        ReaderHarness.follow(login, LibraryActivity.class);

        assertTrue(harness.backend.hasAcceptedEula("nora@example.org"));
        assertEquals("nora@example.org", AtbUserManager.getInstance().getCurrentUser().getUserLoginName());
    }
}
