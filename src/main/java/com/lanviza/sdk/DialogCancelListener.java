/*
 * Clears fairy.shakeDialog when the prompt is cancelled, so the null check in FeedbackPrompt lets
 * a later shake show a new prompt.
 */
package com.lanviza.sdk;

import android.content.DialogInterface;

class DialogCancelListener implements DialogInterface.OnCancelListener {

	final LanviZa fairy;
	
	DialogCancelListener(LanviZa fairy) {
		this.fairy = fairy;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		fairy.shakeDialog = null;

	}

}
