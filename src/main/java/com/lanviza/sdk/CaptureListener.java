/*
 * Callbacks that receive a capture's result: a bitmap alone, a bitmap with a list of view regions
 * that may be null, or a canvas for GL drawing.
 */
package com.lanviza.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;

import java.util.List;

public interface CaptureListener {

	public void onScreenshot(Bitmap screenshot);

    public void onScreenshotWithViews(Bitmap screenshot, List x);

    public void onGlDraw(Canvas screenshotCanvas, GLSurfaceView glView);
}
