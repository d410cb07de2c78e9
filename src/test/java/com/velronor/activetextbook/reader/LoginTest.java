/*
 * Exercises the login flow under Robolectric against the local ReaderBackend that the
 * ReaderHarness rule starts for each test. One test signs in and checks that the acceptance of the
 * agreement is recorded both on the backend and on the app's current user. Another checks that the
 * agreement dialog is shown again after the login activity is recreated. A third cancels the
 * agreement and checks that the user ends up logged out with the warning dialog still on screen.
 * setUp creates the account that every test signs in with.
 */
package com.velronor.activetextbook.reader;

import static org.junit.Assert.assertEquals;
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

/** Log in: e-mail and password, status, the licence agreement accepted (or refused), then the library. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * JUnit runs the rule's before step ahead of setUp, so harness.backend is already set when the
     * account is created; the backend is stopped after each test.
     */
    @Rule
    public final ReaderHarness harness = new ReaderHarness();

    @Before
    public void setUp() throws Exception {
        harness.backend.createUser("lena@example.org", "pass1234", "Lena Reader");
    }

    @Test
    public void signInAcceptsTheAgreementAndOpensTheLibrary() throws Exception {
        // Checked first, so the later assertion shows that the sign-in flow itself recorded the
        // acceptance on the backend.
        assertFalse(harness.backend.hasAcceptedEula("lena@example.org"));

        ReaderHarness.signIn("lena@example.org", "pass1234");

        assertTrue(harness.backend.hasAcceptedEula("lena@example.org"));
        assertEquals("lena@example.org", AtbUserManager.getInstance().getCurrentUser().getUserLoginName());
        assertTrue(AtbUserManager.getInstance().getCurrentUser().getUserMetaData().accepted_eula);
    }

    @Test
    public void agreementOnScreenSurvivesTurningTheScreen() throws Exception {
        ActivityController<LoginActivity> login = ReaderHarness.submitLogin("lena@example.org", "pass1234");
        ReaderHarness.waitForDialogText(login.get(), "Accept");
        // recreate takes the activity through destroy and a new create, as turning the screen
        // does; login.get() then returns the new instance, which must show the dialog again within
        // the 30 s wait.
        login.recreate();
        ReaderHarness.waitForDialogText(login.get(), "Accept");
    }

    @Test
    public void cancelOfTheAgreementLogsOutAndLeavesItsWarningUp() throws Exception {
        ActivityController<LoginActivity> login = ReaderHarness.submitLogin("lena@example.org", "pass1234");
        ReaderHarness.waitForDialogText(login.get(), "Accept");
        ReaderHarness.clickInDialog(login.get(), "Cancel");
        // the logout the cancel started (AtbUserManager names its thread so) ends, its listeners told
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("LogoutRequest")) {
                // getAllStackTraces lists only live threads, so a logout that has already ended is
                // skipped; join has no timeout and waits for as long as the thread runs.
                thread.join();
            }
        }
        ReaderHarness.idle();

        assertFalse(AtbUserManager.getInstance().isLoggedIn());
        // The list's toString joins all dialog texts, so contains finds the warning in whichever
        // dialog holds it.
        assertTrue(ReaderHarness.dialogs(login.get()).toString()
                .contains(login.get().getString(R.string.login_eula_warn_msg)));
    }
}
