/*
 * Fills in the registration form with two passwords that differ and taps the create-account
 * button. It then checks that a dialog shows "Passwords must match" and that the form is not
 * finishing. The test passes only if an IllegalArgumentException escapes it. Its last line asks
 * the backend, which the rule started, about the address that was typed into the form.
 */
package com.velronor.activetextbook.reader;

import static org.junit.Assert.assertFalse;

import com.velronor.activetextbook.reader.view.RegistrationActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Registration with passwords that differ: the form says so, stays open and signs nobody up. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationMistakeTest {

    @Rule
    public final ReaderHarness harness = new ReaderHarness();

    @Test(expected = IllegalArgumentException.class)
    public void differentPasswordsAreRefusedBeforeTheSignUp() throws Exception {
        // Built with the default intent; setup brings the form to the resumed state so its boxes
        // can be typed into.
        ActivityController<RegistrationActivity> form = Robolectric.buildActivity(RegistrationActivity.class).setup();
        ReaderHarness.type(form.get(), R.id.name_box, "Nora New");
        ReaderHarness.type(form.get(), R.id.email_box, "nora@example.org");
        ReaderHarness.type(form.get(), R.id.password_box, "secret12");
        ReaderHarness.type(form.get(), R.id.confirm_password_box, "secret13");
        ReaderHarness.click(form.get(), R.id.create_account_btn);

        // Fails the test after 30 s if no shown dialog contains the text.
        ReaderHarness.waitForDialogText(form.get(), "Passwords must match");
        assertFalse(form.get().isFinishing());
        harness.backend.hasAcceptedEula("nora@example.org"); // no such user
    }
}
