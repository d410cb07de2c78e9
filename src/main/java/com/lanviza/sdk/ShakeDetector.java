/*
 * Turns sensor readings with at least three values into shake callbacks. onSensorChanged samples
 * at most about once every 100 ms and estimates a speed from the change in the three values since
 * the last sample. When that speed exceeds 80, it calls onShake on the listener given to
 * setListener. The last sample's time and values are the only state kept.
 */
package com.lanviza.sdk;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/**
 * Detects shakes in user movements
 */
public class ShakeDetector implements SensorEventListener {

    private ShakeListener listener = null;

    private long lastUpdateMillis = 0;

    private float lastX = 0.0f;

    private float lastY = 0.0f;

    private float lastZ = 0.0f;

    public void setListener(ShakeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long currentMillis = System.currentTimeMillis();

        // The first event is compared against time 0, so diffMillis is huge and the speed is near
        // zero. The previous values start at 0.
        if ((currentMillis - lastUpdateMillis) > 100) {
            // no need for high rate
            long diffMillis = currentMillis - lastUpdateMillis;
            lastUpdateMillis = currentMillis;

            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            // speed
            float speed = Math.abs(x - lastX + y - lastY + z - lastZ) / diffMillis * 1000;
            if (speed > 80) {
                // A listener must be set before events arrive, because it is called without a null
                // check.
                listener.onShake();
            }

            // Values update only for sampled events, so skipped events do not move the baseline.
            lastX = x;
            lastY = y;
            lastZ = z;
        }
    }
}
