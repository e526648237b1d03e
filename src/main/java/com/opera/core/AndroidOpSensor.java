package com.opera.core;

import android.os.Build;

public abstract class AndroidOpSensor {

    protected int sensorType;

    private int sensorId;

    /**
     * The implementation is picked by class name, so the SDK 4 sensor class is loaded only on
     * Donut or later. Returns null when loading, instantiating or start fails.
     */
    public static AndroidOpSensor createInstance(int sensorType, int sensorId) {
        String tmp = "createInstance( " + sensorType + ", " + sensorId + " )";

        // Name of the class that implements sensors for the running SDK level.
        String sensor_implementation_orNegativeErrstr;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.DONUT ) {
            // Use sensors
            sensor_implementation_orNegativeErrstr = "com.opera.core.AndroidOpSensorSDK4";
        } else {
            // This is not a class name, so forName throws and null is returned.
            sensor_implementation_orNegativeErrstr = "no implementation class for given SDK";
        }

        Class<?> cls;
        AndroidOpSensor instance_orNull = null;

        try {
            cls = Class.forName(sensor_implementation_orNegativeErrstr);
            instance_orNull = cls.asSubclass(AndroidOpSensor.class).newInstance();
        } catch (Exception e) {
            return instance_orNull;
        }

        // newInstance needs a no-argument constructor, so the fields are set afterwards. They must
        // be set before start, which reads sensorType.
        instance_orNull.sensorType = sensorType;
        instance_orNull.sensorId = sensorId;

        boolean isSensorSet = instance_orNull.start();
        if (!isSensorSet) {
            instance_orNull = null;
        }
        return instance_orNull;
    }

    protected final void notifyValues(double x, double y, double z, double timeStamp) {
        notifyValueChangedNative(sensorId, x, y, z, timeStamp);
    }

    static public native void notifyValueChangedNative(int id, double x, double y, double z, double timeStamp);

    protected boolean start() {
        return true;
    }
}
