package com.velronor.activetextbook.reader;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velronor.activetextbook.reader.user.AtbUserManager;
import com.velronor.activetextbook.reader.view.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Log in with a wrong password: the server's error text is shown and nobody is logged in. */
@RunWith(RobolectricTestRunner.class)
public class LoginMistakeTest {

    private final ReaderHarness harness = new ReaderHarness();

    @Before
    public void setUp() throws Exception {
        harness.startStandIns();
        harness.backend.createUser("lena@example.org", "pass1234", "Lena Reader");
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    @Test
    public void wrongPasswordShowsTheServersError() throws Exception {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class,
                AtbIntents.createLoginIntent(RuntimeEnvironment.getApplication())).setup();
        ReaderHarness.type(login.get(), R.id.email_box, "lena@example.org");
        ReaderHarness.type(login.get(), R.id.password_box, "wrong-one");
        ReaderHarness.click(login.get(), R.id.login_btn);

        String dialog = ReaderHarness.waitForDialogText(login.get(), "Invalid email or password.");
        assertTrue(dialog, dialog.startsWith("WarningDialog"));
        assertFalse(AtbUserManager.getInstance().isLoggedIn());
    }
}
