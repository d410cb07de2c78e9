/*
 * apply() writes the fixed state willNotDraw = true instead of a saved value, so calling it again
 * changes nothing.
 */
package com.lanviza.sdk.overlay;

import android.view.SurfaceView;

/**
 * A SurfaceView made to draw for the screenshot; apply() sets it back to not drawing.
 */
public class SecureOverlay implements Overlay {

    private final SurfaceView surfaceView;

    public SecureOverlay(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    @Override
    public void apply() {
        surfaceView.setWillNotDraw(true);
    }
}
