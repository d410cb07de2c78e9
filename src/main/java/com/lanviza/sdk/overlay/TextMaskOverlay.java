/*
 * Takes the whole ColorStateList rather than one colour, so the pressed, disabled and other state
 * colours all come back on apply().
 */
package com.lanviza.sdk.overlay;

import android.content.res.ColorStateList;
import android.widget.TextView;

/**
 * Keeps a TextView's text colours before they are made transparent for the screenshot; apply()
 * puts them back.
 */
public class TextMaskOverlay implements Overlay {

    private final TextView textView;

    private final ColorStateList colors;

    public TextMaskOverlay(TextView textView) {
        this.textView = textView;
        this.colors = textView.getTextColors();
    }

    @Override
    public void apply() {
        textView.setTextColor(colors);
    }
}
