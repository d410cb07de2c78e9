/*
 * Submits a wrong password for an existing user and checks that the server's error text appears in
 * a warning dialog while nobody is logged in.
 */
package com.velronor.activetextbook.reader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velronor.activetextbook.reader.user.AtbUserManager;
import com.velronor.activetextbook.reader.view.LoginActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Log in with a wrong password: the server's error text is shown and nobody is logged in. */
@RunWith(RobolectricTestRunner.class)
public class LoginMistakeTest {

    @Rule
    public final ReaderHarness harness = new ReaderHarness();

    @Before
    public void setUp() throws Exception {
        // The account exists, so the failure comes from the password alone.
        harness.backend.createUser("lena@example.org", "pass1234", "Lena Reader");
    }

    @Test
    public void wrongPasswordShowsTheServersError() throws Exception {
        ActivityController<LoginActivity> login = ReaderHarness.submitLogin("lena@example.org", "wrong-one");

        // The backend's exact message is waited for, since the login reply arrives asynchronously.
        String dialog = ReaderHarness.waitForDialogText(login.get(), "Invalid email or password.");
        // The dialog dump begins with the dialog's class name, which identifies it as a
        // WarningDialog.
        assertTrue(dialog, dialog.startsWith("WarningDialog"));
        assertFalse(AtbUserManager.getInstance().isLoggedIn());
    }
}
