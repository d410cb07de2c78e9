/*
 * On each draw, copies the TextureView's current frame into a bitmap and paints it at the
 * overlay's top-left corner.
 */
package com.lanviza.sdk.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.TextureView;
import android.view.View;

/**
 * Stands over a TextureView while the screenshot is drawn and draws its current content, which a
 * software canvas does not get from the TextureView itself.
 */
public class TextureViewOverlay extends View {

    private TextureView textureView;

    public TextureViewOverlay(Context context) {
        super(context);
    }

    public void setTextureView(TextureView textureView) {
        this.textureView = textureView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // isAvailable is false until the TextureView has its SurfaceTexture. Until then nothing is
        // drawn and the overlay stays transparent.
        if (textureView != null && textureView.isAvailable()) {
            Bitmap content = textureView.getBitmap();
            if (content != null) {
                // The bitmap is drawn at (0,0) and not scaled, so it lines up only when the
                // overlay sits exactly over the TextureView at the same size.
                canvas.drawBitmap(content, 0, 0, null);
            }
        }
    }
}
