/*
 * Drives the shake-to-feedback flow: a simulated accelerometer jolt makes the SDK show a prompt,
 * Yes starts the feedback form, and the form's send button posts the typed text to the collector.
 * Each test opens a session with startSession, jolts the sensor with shake(), and builds the
 * started form with openForm. The tests cover a delivered report, a send that fails because the
 * collector is down, and a don't-show-again choice that survives an SDK reset. setUp clears the
 * form's static visible flag so that no value carries over from an earlier test.
 */
package com.lanviza.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lanviza.sdk.activities.ProvideFeedbackActivity;
import com.velronor.activetextbook.reader.view.LoginActivity;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import standin.Collector;

@RunWith(RobolectricTestRunner.class)
public class ShakeFeedbackTest {

    private Collector collector;
    private Sensor accelerometer;

    @Before
    public void setUp() throws Exception {
        collector = SdkHarness.startCollector();
        SdkHarness.resetSdk();
        ProvideFeedbackActivity.visible = false;
        // the device has an accelerometer
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Registering the sensor with the shadow sensor manager lets the SDK find an accelerometer
        // and attach a listener, which shake() then feeds.
        shadowOf(sensorManager()).addSensor(accelerometer);
    }

    @After
    public void tearDown() {
        SdkHarness.restoreRouting();
        collector.stop();
    }

    @Test
    public void shakeOpensThePromptAndYesSendsFeedbackToTheCollector() throws Exception {
        ActivityController<LoginActivity> main = startSession();
        // The session record is fetched by the SDK's token before the shake, so the later wait can
        // watch its feedback list.
        Collector.Session session = collector.getSession(LanviZa.getInstance().getSession().getToken());

        AlertDialog prompt = shake();
        assertNotNull(prompt);
        assertTrue(prompt.isShowing());
        // Yes on the prompt. Idling the main looper lets the resulting activity start be recorded
        // before openForm looks for it.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SdkHarness.idleMain();

        ActivityController<ProvideFeedbackActivity> form = openForm(main);
        ((EditText) form.get().findViewById(1002)).setText("Page 12 shows the wrong figure");
        // The form is driven by view ids: the view with id 1002 is cast to the EditText that holds
        // the text, and the second child of the group with id 1001 is the button that sends it.
        ViewGroup buttons = (ViewGroup) form.get().findViewById(1001);
        buttons.getChildAt(1).performClick();

        // Copied into a final local so the anonymous BooleanSupplier can read it.
        final Collector.Session target = session;
        SdkHarness.waitFor("the feedback reaches the collector", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !target.getFeedback().isEmpty();
            }
        });
        List<Collector.Feedback> feedback = session.getFeedback();
        // Exactly one report arrives, carrying the typed text unchanged.
        assertEquals(1, feedback.size());
        assertEquals("Page 12 shows the wrong figure", feedback.get(0).text);
    }

    @Test
    public void feedbackThatFailsToSendIsNotReportedAsSent() throws Exception {
        ActivityController<LoginActivity> main = startSession();
        shake().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        SdkHarness.idleMain();
        ActivityController<ProvideFeedbackActivity> form = openForm(main);
        ((EditText) form.get().findViewById(1002)).setText("Lost on the way");
        // Stopping the collector after the form is filled makes the send that follows fail.
        collector.stop();
        ((ViewGroup) form.get().findViewById(1001)).getChildAt(1).performClick();

        // Right after the tap, the latest dialog is the send's progress dialog, and the wait polls
        // until it is dismissed.
        final Dialog sending = ShadowDialog.getLatestDialog();
        SdkHarness.waitFor("the send ends", new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                return !sending.isShowing();
            }
        });
        // no "Sent!" dialog, and the form stays open for another try
        assertSame(sending, ShadowDialog.getLatestDialog());
        assertFalse(form.get().isFinishing());
    }

    @Test
    public void dontShowAgainIsKeptAfterARestart() throws Exception {
        startSession();
        AlertDialog prompt = shake();
        // The prompt's custom view holds the don't-show-again checkbox as its first child.
        CheckBox dontShow = (CheckBox) ((ViewGroup) shadowOf(prompt).getView()).getChildAt(0);
        dontShow.performClick();
        // No, with the box ticked. Shaking again in the same run must bring no prompt.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        SdkHarness.idleMain();
        assertFalse(prompt.isShowing());
        assertNull(shake());

        // the next start of the app
        SdkHarness.resetSdk();
        startSession();
        // After the reset, the stored choice still suppresses the prompt.
        assertNull(shake());
        // the shake was seen and only marked pending
        assertTrue(LanviZa.getInstance().feedbackPending);
    }

    /** The feedback form that the prompt's Yes started. */
    private static ActivityController<ProvideFeedbackActivity> openForm(ActivityController<LoginActivity> main) {
        // Reads the intent that the prompt's Yes started from the main activity and builds the
        // form from that same intent, after checking that it names the form's class.
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(ProvideFeedbackActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ProvideFeedbackActivity.class, next).setup();
    }

    private ActivityController<LoginActivity> startSession() {
        // Launches the app and blocks until the collector has a session, so callers can look the
        // session up by token.
        ActivityController<LoginActivity> main = SdkHarness.launchApp();
        SdkHarness.waitForSession();
        return main;
    }

    /** Two accelerometer readings 150 ms apart, a jolt of 50 m/s² between them; returns the prompt it opened, if any. */
    private AlertDialog shake() throws InterruptedException {
        // The dialog shown before the shake is remembered so an older prompt is not taken for a
        // new one.
        AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // the detector takes at most one reading per 100 ms
        Thread.sleep(150);
        // The first reading is at rest, with only 9.8 on z. The second adds 25 on both x and y
        // while z stays the same.
        shadowOf(sensorManager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 0f, 9.8f}).build());
        Thread.sleep(150);
        shadowOf(sensorManager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {25f, 25f, 9.8f}).build());
        SdkHarness.idleMain();
        AlertDialog after = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Returns null unless a new dialog appeared and is still showing. A suppressed prompt
        // therefore gives null, and so does the case where the latest dialog is unchanged.
        return after != before && after != null && after.isShowing() ? after : null;
    }

    private static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }
}
