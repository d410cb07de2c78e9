/*
 * Undoes an alpha change. The alpha is read when the overlay is built, so the overlay must be
 * built before the view is changed.
 */
package com.lanviza.sdk.overlay;

import android.view.View;

/**
 * Keeps a view's alpha before it is hidden for the screenshot; apply() puts it back.
 */
public class AlphaMaskOverlay implements Overlay {

    private final View view;

    private final float alpha;

    public AlphaMaskOverlay(View view) {
        this.view = view;
        this.alpha = view.getAlpha();
    }

    @Override
    public void apply() {
        view.setAlpha(alpha);
    }
}
