/*
 * Base for device sensors that report readings to native code under an id. createInstance chooses
 * an implementation class by SDK level, loads it by name, fills in the type and id, and keeps the
 * instance only if start succeeds. Subclasses call notifyValues to forward each reading.
 */
package com.opera.core;

import android.os.Build;

public abstract class AndroidOpSensor {

    protected int sensorType;

    private int sensorId;

    public static AndroidOpSensor createInstance(int sensorType, int sensorId) {
        // Name of the class that implements sensors for the running SDK level.
        String implementationClassName;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.DONUT ) {
            // Use sensors
            implementationClassName = "com.opera.core.AndroidOpSensorSDK4";
        } else {
            // This name matches no class, so forName throws and createInstance returns null.
            implementationClassName = "no implementation class for given SDK";
        }

        Class<?> cls;
        AndroidOpSensor instance = null;

        try {
            cls = Class.forName(implementationClassName);
            instance = cls.asSubclass(AndroidOpSensor.class).newInstance();
        } catch (Exception e) {
            // instance is still null here, because any failure happens before it is assigned.
            return instance;
        }

        instance.sensorType = sensorType;
        instance.sensorId = sensorId;

        boolean isSensorSet = instance.start();
        if (!isSensorSet) {
            instance = null;
        }
        return instance;
    }

    protected final void notifyValues(double x, double y, double z, double timeStamp) {
        notifyValueChangedNative(sensorId, x, y, z, timeStamp);
    }

    static public native void notifyValueChangedNative(int id, double x, double y, double z, double timeStamp);

    protected boolean start() {
        return true;
    }
}
