package com.velronor.activetextbook.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velronor.activetextbook.reader.user.AtbUserManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log in: e-mail and password, status, the licence agreement accepted, then the library. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Rule
    public final ReaderHarness harness = new ReaderHarness();

    @Before
    public void setUp() throws Exception {
        harness.backend.createUser("lena@example.org", "pass1234", "Lena Reader");
    }

    @Test
    public void signInAcceptsTheAgreementAndOpensTheLibrary() throws Exception {
        assertFalse(harness.backend.hasAcceptedEula("lena@example.org"));

        ReaderHarness.signIn("lena@example.org", "pass1234");

        assertTrue(harness.backend.hasAcceptedEula("lena@example.org"));
        assertEquals("lena@example.org", AtbUserManager.getInstance().getCurrentUser().getUserLoginName());
        assertTrue(AtbUserManager.getInstance().getCurrentUser().getUserMetaData().accepted_eula);
    }
}
