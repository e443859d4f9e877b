/*
 * Forwards the accelerometer's x and y readings to callback while enabled. setEnabled registers or
 * unregisters this listener with the SensorManager. The callback can be replaced at any time and
 * is read on each reading.
 */
package com.renberio.camtechfpv;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Hands the accelerometer's x and y to the callback while enabled.
 */
public class SensorHelper implements SensorEventListener {
    public Callback callback = null;
    private final SensorManager sensorManager;
    private boolean enabled = false;

    public interface Callback {
        void onAccelerateCallback(float x, float y);
    }

    public SensorHelper(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setEnabled(boolean b) {
        // A repeated call with the same value does nothing, so the listener is never registered
        // twice.
        if (b == enabled)
            return;
        enabled = b;
        if (b) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                    SensorManager.SENSOR_DELAY_GAME);
        } else {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // values[0] and values[1] are acceleration along the device's x and y axes; z is not
        // passed on.
        if (callback != null)
            callback.onAccelerateCallback(event.values[0], event.values[1]);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
