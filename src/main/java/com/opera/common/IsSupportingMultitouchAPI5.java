/*
 * Asks the application's package manager whether the device reports the multitouch touchscreen
 * feature.
 */
package com.opera.common;

import android.app.Activity;

class IsSupportingMultitouchAPI5 {
    static public boolean value(Activity activity) {
        return activity.getApplicationContext().getPackageManager().hasSystemFeature("android.hardware.touchscreen.multitouch");
    }
}
