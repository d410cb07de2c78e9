/*
 * Signs a registered user in, logs off through the library menu, and checks three things: the app
 * is back at login, the user manager reports neither a login nor an earlier one, and the test
 * backend no longer holds a session for that email.
 */
package com.velronor.activetextbook.reader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.velronor.activetextbook.reader.user.AtbUserManager;
import com.velronor.activetextbook.reader.view.LibraryActivity;
import com.velronor.activetextbook.reader.view.LoginActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Log off from the library menu: back to login, the saved credentials and the server's session gone. */
@RunWith(RobolectricTestRunner.class)
public class LogOffTest {

    @Rule
    public final ReaderHarness harness = new ReaderHarness();

    @Before
    public void setUp() throws Exception {
        harness.backend.createUser("otto@example.org", "pass1234", "Otto Off");
    }

    @Test
    public void logOffReturnsToLoginAndForgetsTheUser() throws Exception {
        ActivityController<LibraryActivity> library = ReaderHarness.signIn("otto@example.org", "pass1234");
        // The backend holds a session before log-off, so the later false shows that log-off
        // removed it.
        assertTrue(harness.backend.hasSession("otto@example.org"));

        shadowOf(library.get()).clickMenuItem(R.id.action_log_out);
        // follow expects the library to have started the login screen.
        ReaderHarness.follow(library, LoginActivity.class);

        assertFalse(AtbUserManager.getInstance().isLoggedIn());
        // isLogInBefore being false shows that the record of an earlier login is gone too, not
        // just the current state.
        assertFalse(AtbUserManager.getInstance().isLogInBefore());
        assertFalse(harness.backend.hasSession("otto@example.org"));
    }
}
