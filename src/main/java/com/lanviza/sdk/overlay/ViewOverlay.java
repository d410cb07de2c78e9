/*
 * apply() detaches the view only when its parent is a ViewGroup. A view that was already removed
 * has no parent, so a second call does nothing.
 */
package com.lanviza.sdk.overlay;

import android.view.View;
import android.view.ViewGroup;

/**
 * A view added to the tree for the screenshot; apply() removes it again.
 */
public class ViewOverlay implements Overlay {

    private final View view;

    public ViewOverlay(View view) {
        this.view = view;
    }

    @Override
    public void apply() {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
