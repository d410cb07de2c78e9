/*
 * Receives captured screenshots, hands the bitmap and views to the shared object and posts
 * fairy.flushTask on its screenshot handler. Separately, it draws the shared GL pixel buffer onto
 * a canvas as an upright bitmap.
 */
package com.lanviza.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.opengl.GLSurfaceView;

import java.util.List;

class FrameCaptureListener implements CaptureListener {

	final LanviZa fairy;

	private Paint paint;
	private Matrix matrix;

	FrameCaptureListener(LanviZa fairy) {
		this.fairy = fairy;

		this.paint = new Paint();
		this.matrix = new Matrix();
	}

	@Override
	public void onScreenshotWithViews(Bitmap bitmap, List views) {
		// Both fields are set before posting, so flushTask sees this frame's bitmap and views.
		fairy.lastBitmap = bitmap;
		fairy.capturedViews = views;
		fairy.screenshotHandler.post(fairy.flushTask);
	}

	@Override
	public void onScreenshot(Bitmap bitmap) {
		onScreenshotWithViews(bitmap, null);
	}

	@Override
	public void onGlDraw(Canvas canvas, GLSurfaceView glView) {
		
		if (fairy.viewWidth > 0 && fairy.viewHeight > 0 && fairy.pixels != null) {
			
			// Example: a 4x3 view reads from offset 8 with stride -4, so bitmap row 0 takes pixels
			// 8 to 11 and row 2 takes pixels 0 to 3.
			try {
			
				// create bitmap
				Bitmap bitmap = Bitmap.createBitmap(fairy.viewWidth, fairy.viewHeight, Bitmap.Config.ARGB_8888);
				
				// start at the last row with a negative stride to flip the image vertically
				bitmap.setPixels(fairy.pixels, fairy.viewWidth * (fairy.viewHeight - 1), -fairy.viewWidth, 0, 0, fairy.viewWidth,
						fairy.viewHeight);
				
				// draw
				canvas.drawBitmap(bitmap, matrix, paint);
	
			} catch (Exception e) {
				// ignore
			} catch (OutOfMemoryError e) {
				// ignore
			}
		}
		
	}
	

}
