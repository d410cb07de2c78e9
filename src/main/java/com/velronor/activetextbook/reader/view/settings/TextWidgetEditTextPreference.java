/*
 * Edits a single-line text preference whose current value is also shown in a custom widget beside
 * its title. onBindView fills that widget from the persisted string, and persistString forces a
 * rebind so the widget follows each save.
 */
package com.velronor.activetextbook.reader.view.settings;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.velronor.activetextbook.reader.R;
import com.velronor.activetextbook.reader.network.NetworkConstants;

public class TextWidgetEditTextPreference extends EditTextPreference {

	public TextWidgetEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		setWidgetLayoutResource(R.layout.setting_text_widget);
		getEditText().setSingleLine();
		getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
		getEditText().setInputType(160);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		TextView myTextView = (TextView) view
				.findViewById(R.id.my_text_widget);
		// When nothing has been persisted yet, the widget falls back to the current
		// NetworkConstants.SERVER_ADDRESS.
		String value = getPersistedString(NetworkConstants.SERVER_ADDRESS);
		myTextView.setText(value);

	}

	@Override
	protected boolean persistString(String value) {
		boolean ret = super.persistString(value);
		// refresh the widget text with the new value
		notifyChanged();
		return ret;
	}
}
