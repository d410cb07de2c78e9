/*
 * Collects the extra windows to draw: the decor views of showing tracked dialogs, gathered under
 * the dialogs lock, then the last toast's view if it has not expired. It passes them with the
 * activity's decor view to the screenshot capturer and times the call.
 */
package com.lanviza.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs on the UI thread (ScreenshotScheduleTask): draws the current activity's window, with the
 * tracked dialogs that are showing and the toast that has not expired on top, into a screenshot
 * (ScreenshotCapturer masks what must not be seen) and hands it to the capture listener.
 */
class ViewCaptureTask implements Runnable {

	final LanviZa fairy;

	ViewCaptureTask(LanviZa fairy) {
		this.fairy = fairy;
	}

	@Override
	public void run() {
		Activity activity = fairy.getCurrentActivity();
		// Capture may have been turned off between scheduling and this run, so the flag is checked
		// again here.
		if (activity == null || !fairy.captureActive) {
			return;
		}
		List windows = new ArrayList();
		// The list is locked while it is iterated, so code that locks on it cannot change it
		// during the loop.
		synchronized (fairy.dialogs) {
			for (Object ref : fairy.dialogs) {
				// Dialogs that were already collected are skipped, but their weak references stay
				// in the list.
				Dialog dialog = (Dialog) ((WeakReference) ref).get();
				if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
					windows.add(dialog.getWindow().getDecorView());
				}
			}
		}
		WeakReference toastRef = fairy.lastToast;
		Toast toast = toastRef != null ? (Toast) toastRef.get() : null;
		// The expiry is checked again because ToastExpiryTask may not have run since the expiry
		// passed.
		if (toast != null && toast.getView() != null && System.currentTimeMillis() < fairy.toastExpiry) {
			windows.add(toast.getView());
		}

		long start = System.currentTimeMillis();
		View root = activity.getWindow().getDecorView();
		fairy.screenshotCapturer.captureView(root, windows, fairy.sessionCallback);
		fairy.captureTimings.uiCaptureTime += System.currentTimeMillis() - start;
	}
}
