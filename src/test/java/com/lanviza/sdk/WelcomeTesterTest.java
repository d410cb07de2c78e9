/*
 * Checks how the SDK's welcome step matches a device account to a tester at the collector. setUp
 * adds a single mixed-case account to the shadow account manager. Under default options the
 * collector creates a tester from the lower-cased address. With stored hashed-emails options, only
 * a tester the collector already knows is matched. The remaining tests cover an unknown tester,
 * who may go on with tester id 0, and an unreachable collector, which shows the connection error
 * and starts nothing.
 */
package com.lanviza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;

import com.lanviza.sdk.activities.WelcomeActivity;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Collector;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTesterTest {

    private Collector collector;

    private Application app;

    @Before
    public void setUp() throws Exception {
        collector = SdkHarness.startCollector();
        SdkHarness.resetSdk();
        app = RuntimeEnvironment.getApplication();
        // The only account on the device; its type string marks it as a Google account.
        shadowOf(AccountManager.get(app)).addAccount(new Account("Reader@Example.com", "com.google"));
    }

    @After
    public void tearDown() {
        SdkHarness.restoreRouting();
        collector.stop();
    }

    @Test
    public void theDevicesOnlyAccountBecomesATesterAndTheSessionIsTheirs() {
        SdkHarness.launchApp();

        // The tester exists as soon as launchApp returns, before the session wait, so the lookup
        // runs during launch and its id already sits in the session asset.
        Collector.Tester tester = collector.getTesters().get(0);
        assertEquals("reader@example.com", tester.email);
        assertEquals(tester.id, LanviZa.getInstance().getSessionAsset().getTesterId());
        SdkHarness.waitForSession();
        // The collector ties the later session to that same tester.
        assertEquals(tester, collector.getSession(LanviZa.getInstance().getSession().getToken()).tester);
    }

    @Test
    public void hashedEmailsFindTheKnownTester() throws Exception {
        // Written before launch so the SDK reads these options instead of the asset's.
        useStoredOptions("hashed-emails");
        // Registered under the first build's project, so the hashed lookup finds it and returns
        // its id and secret into the session asset.
        Collector.Tester known = collector.addTester(collector.getBuilds().get(0).project, "reader@example.com");

        SdkHarness.launchApp();

        assertEquals(known.id, LanviZa.getInstance().getSessionAsset().getTesterId());
        assertEquals(known.secret, LanviZa.getInstance().getSessionAsset().getSecret());
    }

    @Test
    public void anUnknownTesterSeesTheCollectorsMessageAndMayContinue() throws Exception {
        useStoredOptions("hashed-emails");

        ActivityController<WelcomeActivity> welcome = SdkHarness.launchWelcome();
        SdkHarness.acceptNotice();
        // A one-element array lets the anonymous supplier hand the dialog it found back to the
        // test.
        final AlertDialog[] shown = new AlertDialog[1];
        SdkHarness.waitFor("the validation dialog shows", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                shown[0] = ShadowAlertDialog.getLatestAlertDialog();
                return shown[0] != null && shown[0].isShowing()
                        && "None of this device's accounts is a tester of this app.".equals(
                                String.valueOf(shadowOf(shown[0]).getMessage()));
            }
        });
        // The positive button lets the user continue despite the message; followToMain then walks
        // on to the main activity.
        shown[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        SdkHarness.followToMain(welcome);
        // Tester id 0 is what the asset holds when no tester matched.
        assertEquals(0, LanviZa.getInstance().getSessionAsset().getTesterId());
    }

    @Test
    public void anUnreachableCollectorShowsTheConnectionError() throws Exception {
        // Stopped before launch, so the first request to the collector is refused.
        collector.stop();

        ActivityController<WelcomeActivity> welcome = SdkHarness.launchWelcome();
        SdkHarness.acceptNotice();
        SdkHarness.waitFor("the error dialog shows", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing()
                        && Strings.CONNECTION_ERROR_MESSAGE.equals(String.valueOf(shadowOf(dialog).getMessage()));
            }
        });
        // After the error, the welcome screen has started no next activity.
        assertNull(shadowOf(welcome.get()).getNextStartedActivity());
    }

    /** Options the SDK stored for this build; they replace the asset's. */
    private void useStoredOptions(String options) throws Exception {
        // commit writes synchronously, so the build id and options are stored before the launch
        // reads them. The build id ties them to the collector's first build.
        app.getSharedPreferences("lanviza.preferences", Context.MODE_PRIVATE).edit()
                .putInt("buildId", collector.getBuilds().get(0).build).putString("options", options).commit();
    }
}
