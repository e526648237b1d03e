package com.opera.stubs;

import com.opera.core.AndroidOpSensor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the engine's sensor callback: records each value. */
@Implements(AndroidOpSensor.class)
public class ShadowAndroidOpSensor {
    @Implementation protected static void notifyValueChangedNative(int id, double x, double y, double z, double timeStamp) {
        Engine.tell("notifyValueChangedNative", id, x, y, z, timeStamp);
    }
}
