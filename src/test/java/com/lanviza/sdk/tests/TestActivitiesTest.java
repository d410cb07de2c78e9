/*
 * Smoke tests for two test activities: one that reads the log while it is being created, and one
 * whose camera overlay is attached to the window only while the activity is resumed.
 */
package com.lanviza.sdk.tests;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TestActivitiesTest {

    @Test
    public void processUtilsActivityReadsTheLogAndOpens() {
        // logcat is not there under Robolectric: the reader ends at once instead of blocking onCreate
        ActivityController<ProcessUtilsActivity> controller = Robolectric.buildActivity(ProcessUtilsActivity.class).setup();
        // Not finishing after setup means onCreate returned without giving up.
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void frontCameraActivityShowsTheOverlayWhileResumed() {
        ActivityController<FrontCameraActivity> controller = Robolectric.buildActivity(FrontCameraActivity.class).setup();
        // Idling lets any posted attach of the overlay run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // camera is a static field of the activity, read through the class.
        assertTrue(FrontCameraActivity.camera.isAttachedToWindow());

        // Pausing detaches the overlay, and idling again lets the detach complete.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FrontCameraActivity.camera.isAttachedToWindow());
    }
}
