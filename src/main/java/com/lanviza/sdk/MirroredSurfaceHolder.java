/*
 * Wraps a SurfaceHolder so that software drawing on the surface is also kept in a bitmap. Every
 * SurfaceHolder method goes straight to the wrapped holder except the canvas calls. lockCanvas
 * locks the real canvas but hands out a canvas on a fresh bitmap of the same size, and
 * unlockCanvasAndPost copies that bitmap onto the real canvas before posting. The last frame stays
 * in mirrorBitmap, which drawMirror paints onto another canvas. Each lock must be paired with an
 * unlock on the same instance, because the locked canvases are kept in fields between the two
 * calls.
 */
package com.lanviza.sdk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Represents a surface holder object that mirrors every write
 * it gets to an internal bitmap
 */
public class MirroredSurfaceHolder implements SurfaceHolder {

    private static int instanceCounter = 0;

    private SurfaceHolder holder;

    /**
     * The real surface canvas from the last lock, needed at unlock to post it back to the holder.
     */
    private Canvas hardwareCanvas = null;

    private Canvas bitmapCanvas = null;

    private Bitmap mirrorBitmap = null;

    public MirroredSurfaceHolder(SurfaceHolder h) {
        holder = h;
    }

    @Override
    public void addCallback(Callback callback) {
        holder.addCallback(callback);
    }

    @Override
    public void removeCallback(Callback callback) {
        holder.removeCallback(callback);
    }

    @Override
    public boolean isCreating() {
        return holder.isCreating();
    }

    @Deprecated
    @Override
    public void setType(int i) {
        holder.setType(i);
    }

    @Override
    public void setFixedSize(int i, int i1) {
        holder.setFixedSize(i, i1);
    }

    @Override
    public void setSizeFromLayout() {
        holder.setSizeFromLayout();
    }

    @Override
    public void setFormat(int i) {
        holder.setFormat(i);
    }

    @Override
    public void setKeepScreenOn(boolean b) {
        holder.setKeepScreenOn(b);
    }

    @Override
    public Canvas lockCanvas() {
        hardwareCanvas = holder.lockCanvas();
        if (hardwareCanvas == null) {
            return null;
        }
        try {
            // A new bitmap is allocated on every lock. If allocation fails, the caller draws
            // straight to the surface, that frame is not mirrored, and mirrorBitmap keeps the
            // previous frame.
            mirrorBitmap = Bitmap.createBitmap(hardwareCanvas.getWidth(), hardwareCanvas.getHeight(), Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(mirrorBitmap);
            return bitmapCanvas;
        } catch (Exception e) {
            return hardwareCanvas;
        } catch (OutOfMemoryError e) {
            return hardwareCanvas;
        }
    }

    @Override
    public Canvas lockCanvas(Rect rect) {
        hardwareCanvas = holder.lockCanvas(rect);
        try {
            // The mirror bitmap is sized from the returned canvas, not from rect.
            mirrorBitmap = Bitmap.createBitmap(hardwareCanvas.getWidth(), hardwareCanvas.getHeight(), Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(mirrorBitmap);
            return bitmapCanvas;
        } catch (Exception e) {
            return hardwareCanvas;
        } catch (OutOfMemoryError e) {
            return hardwareCanvas;
        }
    }

    @Override
    public void unlockCanvasAndPost(Canvas canvas) {
        // An identity comparison tells whether the caller drew into the mirror. If so, the bitmap
        // is copied onto the real canvas with an identity matrix and then posted; otherwise the
        // canvas came straight from the surface and is posted as is.
        if (canvas == bitmapCanvas) {
            hardwareCanvas.drawBitmap(mirrorBitmap, new Matrix(), new Paint());
            holder.unlockCanvasAndPost(hardwareCanvas);
        } else {
            holder.unlockCanvasAndPost(canvas);
        }
    }

    @Override
    public Rect getSurfaceFrame() {
        return holder.getSurfaceFrame();
    }

    @Override
    public Surface getSurface() {
        return holder.getSurface();
    }

    /**
     * Paints the last mirrored frame at the canvas origin. It does nothing before the first
     * successful lock.
     */
    public void drawMirror(Canvas canvas) {
        if (mirrorBitmap == null) {
            return;
        }
        canvas.drawBitmap(mirrorBitmap, new Matrix(), new Paint());
    }
}
