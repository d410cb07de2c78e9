/*
 * Closes the stored prompt dialog and forgets it, so a later shake can build another, then calls
 * openFeedback on the shared object.
 */
package com.lanviza.sdk;

import android.content.DialogInterface;

import com.lanviza.sdk.util.Closer;

class DismissDialogListener  implements DialogInterface.OnClickListener {

	final LanviZa fairy;

	DismissDialogListener(LanviZa fairy) {
		this.fairy = fairy;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		Closer.close(fairy.shakeDialog);
		fairy.shakeDialog = null;
		fairy.openFeedback();

	}

}
