/*
 * Mirrors the prompt's checkbox into fairy.dontShowAgainChecked, which FeedbackPrompt resets to
 * false before each new prompt.
 */
package com.lanviza.sdk;

import android.widget.CompoundButton;

class DontShowAgainListener implements CompoundButton.OnCheckedChangeListener {

	final LanviZa fairy;

	DontShowAgainListener(LanviZa fairy) {
		this.fairy = fairy;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		fairy.dontShowAgainChecked = isChecked;

	}


}
