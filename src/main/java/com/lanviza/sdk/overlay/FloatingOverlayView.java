/*
 * Draggable floating window added through the WindowManager as a system-alert overlay that never
 * takes focus and lets touches outside it pass to other windows. show builds layout params from
 * the last stored position and adds the view; hide clears the params and removes it. While shown,
 * each touch moves the window so its fixed 144x176 box centers under the finger, clamped at the
 * top and left edges. The unclamped position is saved in static fields shared by every instance,
 * so the next show starts where the last drag ended. Errors from adding or removing are logged and
 * ignored.
 */
package com.lanviza.sdk.overlay;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class FloatingOverlayView extends FrameLayout {
    /**
     * Static, so the position outlives this instance and each show/hide cycle; it holds unclamped
     * values and can be negative.
     */
    private static int lastX = 0;
    private static int lastY = 0;

    private int viewWidth;
    private int viewHeight;

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;

    public FloatingOverlayView(Context context) {
        super(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // Fixed overlay size, used to center the view under the touch point
        this.viewWidth = 144;
        this.viewHeight = 176;
    }

    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT; // We draw on top of all!
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Top-left origin makes x and y pixel offsets from the screen corner, matching the raw
        // touch coordinates used in onTouchEvent.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.format = PixelFormat.TRANSLUCENT;
        params.x = lastX;
        params.y = lastY;
        return params;
    }

    public void show(Context context) {
        try{
            // Rebuilt on every show so the window reappears at the stored position.
            layoutParams = createLayoutParams();
            windowManager.addView(this, layoutParams);
        } catch(Throwable ex) {
            Log.e("TESTFAIRYSDK", "Minor exception, ignored", ex);
        }
    }

    public void hide(Context context) {
        try{
            // Cleared before removal so onTouchEvent stops moving the window even if removeView
            // throws.
            layoutParams = null;
            windowManager.removeView(this);
        } catch(Throwable ex) {
            Log.e("TESTFAIRYSDK", "Minor exception, ignoring", ex);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.layoutParams != null) {
            // A touch at raw (300, 100) gives (228, 12); a touch at (50, 40) gives (-22, -48),
            // laid out at (0, 0) but stored as negative.
            int newX = ((int)event.getRawX()) - ((this.viewWidth)/2);
            int newY = ((int)event.getRawY()) - ((this.viewHeight)/2);

            this.layoutParams.x = Math.max(newX, 0);
            this.layoutParams.y = Math.max(newY, 0);
            this.windowManager.updateViewLayout(this, this.layoutParams);

            lastX = newX;
            lastY = newY;
        }

        return super.onTouchEvent(event);
    }
}
