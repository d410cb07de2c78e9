/*
 * A plain View that passes its canvas to the MirroredSurfaceHolder's drawMirror and has no drawing
 * of its own.
 */
package com.lanviza.sdk.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import com.lanviza.sdk.MirroredSurfaceHolder;

/**
 * Stands over a SurfaceView while the screenshot is drawn and draws the copy its mirrored holder
 * kept of the last frame.
 */
public class SurfaceViewOverlay extends View {

    private MirroredSurfaceHolder surfaceHolder;

    public SurfaceViewOverlay(Context context) {
        super(context);
    }

    public void setSurfaceHolder(MirroredSurfaceHolder surfaceHolder) {
        this.surfaceHolder = surfaceHolder;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Until a holder is set nothing is drawn, so the overlay stays transparent.
        if (surfaceHolder != null) {
            surfaceHolder.drawMirror(canvas);
        }
    }
}
