package com.opera.core;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.opera.bream.Bream;

import java.util.List;

public class AndroidOpSensorSDK4 extends AndroidOpSensor implements SensorEventListener {
    private long lastEventTime = 0;

    /**
     * Uses the first sensor of sensorType and registers this listener through the core handler.
     * Returns true once registration is posted, before it has run. Returns false when there is no
     * sensor manager or no sensor of that type.
     */
    @Override
    protected final boolean start() {
        boolean startedSensor = super.start();
        if (!startedSensor) {
            return false;
        }

        // Get an instance of the SensorManager
        SensorManager sensorManager = (SensorManager) Bream.getActivity().getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager == null) {
            return false;
        }

        List<Sensor> sensors = sensorManager.getSensorList(sensorType);
        if (sensors.size() == 0) {
            return false;
        }

        // Bind the Sensor we have found
        final Sensor deviceSensor = sensors.get(0);

        final SensorEventListener listener = this;

        // The listener is registered from the core handler
        CoreEntries.getHandler().post(
            new Runnable() {
                public void run() {
                    // register this class to work with the sensorLibrary class
                    if (sensorManager != null) {
                        sensorManager.registerListener(listener,
                                                 deviceSensor,
                                                 SensorManager.SENSOR_DELAY_NORMAL);
                    }
                }
            });
        return true;
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public void onSensorChanged(SensorEvent event) {
        // we have a new event.
        // Events arriving less than 100 ms after the previous one are dropped.
        long currentTime = System.currentTimeMillis();
        long delta = currentTime - lastEventTime;
        lastEventTime = System.currentTimeMillis();
        if (delta < 100) {
            return;
        }

        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
            // For orientation, azimuth is mirrored (90 becomes 270) and pitch is negated before
            // reporting.
            event.values[0] = 360 - event.values[0];
            event.values[1] = -event.values[1];
        }
        // Event timestamps are in nanoseconds; multiplying by 0.000001 gives milliseconds.
        notifyValues(event.values[0], event.values[1], event.values[2], event.timestamp * 0.000001);
    }
}
