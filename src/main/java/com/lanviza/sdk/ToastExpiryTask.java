/*
 * Clears lastToast once the time passes toastExpiry, and leaves a missing toast or one still
 * showing alone.
 */
package com.lanviza.sdk;

import java.util.TimerTask;

/**
 * Forgets the last shown toast once its display time is over.
 */
class ToastExpiryTask extends TimerTask {

	final LanviZa sdk;

	ToastExpiryTask(LanviZa sdk) {
		this.sdk = sdk;
	}

	@Override
	public void run() {
		if (sdk.lastToast != null && System.currentTimeMillis() > sdk.toastExpiry) {
			sdk.lastToast = null;
		}
	}
}
