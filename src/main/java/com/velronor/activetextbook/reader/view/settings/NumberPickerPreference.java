/*
 * Declares a dialog-backed preference that so far only forwards its context and XML attributes to
 * DialogPreference.
 */
package com.velronor.activetextbook.reader.view.settings;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class NumberPickerPreference extends DialogPreference {

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
