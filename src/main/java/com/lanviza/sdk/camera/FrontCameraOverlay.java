/*
 * Opens the front camera once the preview surface exists, and releases it when the surface goes
 * away or the overlay hides. Every preview frame reaches onPreviewFrame, which keeps at most one
 * per second, converts it from NV21 to JPEG and then to a bitmap, and sends it through LanviZa.
 * The camera field is the shared state; releaseCamera sets it to null, so a second release does
 * nothing.
 */
package com.lanviza.sdk.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lanviza.sdk.LanviZa;
import com.lanviza.sdk.overlay.FloatingOverlayView;

import java.io.ByteArrayOutputStream;

/**
 * A floating window with the front camera's preview, so the tester's face is seen over the app.
 * While it shows, one preview frame a second goes to the session (LanviZa.sendFrontCameraCapture).
 * Without a front camera the window stays empty.
 */
public class FrontCameraOverlay extends FloatingOverlayView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final long FRAME_INTERVAL_MS = 1000;

    /**
     * Non-null only between an open and the next release.
     */
    private Camera camera = null;

    /**
     * The time of the last frame sent; starting at 0 lets the first frame through.
     */
    private long lastFrameTime = 0;

    public FrontCameraOverlay(Context context) {
        super(context);
        SurfaceView preview = new SurfaceView(context);
        preview.getHolder().addCallback(this);
        addView(preview, new LayoutParams(144, 176));
    }

    @Override
    public void hide(Context context) {
        // Released first; if surfaceDestroyed follows, releaseCamera finds null and does nothing.
        releaseCamera();
        super.hide(context);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            int id = findFrontCamera();
            // -1 means there is no front camera, and no preview is started.
            if (id >= 0) {
                camera = Camera.open(id);
                camera.setPreviewDisplay(holder);
                camera.setPreviewCallback(this);
                camera.startPreview();
            }
        } catch (Exception e) {
            Log.e("LanviZaSDK", "Front camera not available", e);
            // Frees a camera that was opened before the failure, for example when
            // setPreviewDisplay throws.
            releaseCamera();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    /**
     * Preview frames come in the default NV21 format.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        long now = System.currentTimeMillis();
        // Extra frames are dropped, not queued: at 30 frames a second, about 29 of every 30 end
        // here.
        if (now - lastFrameTime < FRAME_INTERVAL_MS) {
            return;
        }
        // Stamped before the conversion, so a frame that fails still counts and the next attempt
        // waits a full second.
        lastFrameTime = now;
        try {
            // Uses the camera parameter, which shadows the field of the same name.
            Camera.Size size = camera.getParameters().getPreviewSize();
            YuvImage image = new YuvImage(data, ImageFormat.NV21, size.width, size.height, null);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            image.compressToJpeg(new Rect(0, 0, size.width, size.height), 80, jpeg);
            // Compressing to JPEG at quality 80 and decoding it is how the frame becomes a Bitmap;
            // the decode returns null on data it cannot read.
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
            if (bitmap != null) {
                // The frame is sent with its arrival time, not the time after the conversion.
                LanviZa.getInstance().sendFrontCameraCapture(now, bitmap);
            }
        } catch (Exception e) {
            Log.e("LanviZaSDK", "Could not read camera frame", e);
        }
    }

    private static int findFrontCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The first front-facing camera found is used.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                return i;
            }
        }
        return -1;
    }

    private void releaseCamera() {
        if (camera != null) {
            // The callback is removed first, so no frame arrives while the preview stops and the
            // camera is released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
