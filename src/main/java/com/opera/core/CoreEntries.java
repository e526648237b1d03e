package com.opera.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.opera.common.CommonUtils;

/**
 * <p>This class implements the JNI methods used to provide basic functionality
 * such as sound support and communication functions.</p>
 *
 */
public class CoreEntries {

    /**
     * Returns the full path to the APK file of the current program.
     *
     * @return the full path to the APK file.
     */
    public static String getApkPath() {
        return CommonUtils.getApkPath();
    }
    
    /**
     * Returns a device specific unique key for identification.
     *
     * @return the Android ID of the device.
     */
    public static String getDeviceKey() {
        // This is the platform ANDROID_ID, read through the activity's content resolver.
        return Settings.Secure.getString(CommonUtils.getActivity().getContentResolver(),
                                Settings.Secure.ANDROID_ID);
    }

    /*
     * Return amount of free memory in megabytes
     */
    public static int getFreeMemory() {
        ActivityManager am = (ActivityManager) CommonUtils.getActivity()
                    .getSystemService(Activity.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Divides by 1024 * 1024 and then truncates to int. For example, 1572864000 available
        // bytes give 1500.
        return (int) (mi.availMem / 1048576);
    }

    /**
     * Returns the default charset on the system.
     *
     */
    public static String getSystemEncoding() {
        // This returns the display name of the JVM default charset, not its canonical name.
        return java.nio.charset.Charset.defaultCharset().displayName();
    }

    /**
     * Returns the Handler of the main thread.
     *
     */
    public static Handler getHandler() {
        return mainHandler;
    }

    /**
     * Initialize the device info cache with design specific values, for
     * those values that can't be read in a standard way from the device.
     */
    public static void initDeviceInfoCache() {
        AndroidCache deviceInfo = AndroidCacheDispatcher.findCache("DeviceInfo");
        
        // With no DeviceInfo cache registered, none of these values are written.
        if (deviceInfo != null) {
            // -(int)[ DeviceInfo IsTablet ];
            deviceInfo.updateValue("IsTablet",
                                   CommonUtils.isTablet(CommonUtils.getActivity()) ? 1 : 0);

            // -(NSString)[ DeviceInfo OsString ];
            deviceInfo.updateValue("OsString", String.format("Android %s",
                                    android.os.Build.VERSION.RELEASE));

            // -(int)[ DeviceInfo TotalMemory ];
            // Estimated as twice the free memory.
            deviceInfo.updateValue("TotalMemory", getFreeMemory() * 2); 

            // -(int)[ DeviceInfo BuildVersionSDK ];
            deviceInfo.updateValue("BuildVersionSDK", android.os.Build.VERSION.SDK_INT);
        }
    }

    /**
     * Play the given buffer with the indicated player
     */
    public static int playSound(String buffer,
                                int playerId,
                                String resume_pos) {
        return OperaPlayer.getInstance().play(buffer, playerId);
    }

    /**
     * Stop playing all sounds
     */
    public static void stopAllSound() {
        OperaPlayer.getInstance().stopAll();
    }

    /**
     * Stop the sound of the given player from playing
     */
    public static void stopSound(int playerId) {
        OperaPlayer.getInstance().stop(playerId);
    }

    /**
     * Stores the proxy configuration in the DeviceInfo cache.
     *
     */
    public static void writeProxyConfig(String config) {
        // The value is dropped if no DeviceInfo cache is registered.
        AndroidCache deviceInfo = AndroidCacheDispatcher.findCache("DeviceInfo");
        if (deviceInfo != null) {
            deviceInfo.updateValue("ProxyConfig", config);
        }
    }

    /**
     * Bound to the main looper when the class is initialized, so Runnables posted here run on the
     * UI thread whatever thread posts them.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
}
