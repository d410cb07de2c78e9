/*
 * A plain View that hands all of its drawing to the CaptureListener, which gets the canvas and the
 * GL view to paint the frame from.
 */
package com.lanviza.sdk.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.lanviza.sdk.CaptureListener;

/**
 * Stands over a GL surface while the screenshot is drawn and draws the last GL frame read
 * through the listener. The GL view is null for GL surfaces that are not GLSurfaceViews.
 */
public class GlSurfaceOverlay extends View {

    private CaptureListener listener;

    private GLSurfaceView glSurfaceView;

    public GlSurfaceOverlay(Context context) {
        super(context);
    }

    public void setListener(CaptureListener listener) {
        this.listener = listener;
    }

    public void setGlSurfaceView(GLSurfaceView glSurfaceView) {
        this.glSurfaceView = glSurfaceView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // With no listener set, the overlay draws nothing and stays transparent over the GL
        // surface.
        if (listener != null) {
            listener.onGlDraw(canvas, glSurfaceView);
        }
    }
}
