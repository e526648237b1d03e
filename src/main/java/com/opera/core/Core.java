package com.opera.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import com.opera.common.CommonUtils;
import com.opera.common.Log;

/**
 * Java part of the Core object.
 */
public class Core {

    /*
     * Loads the native libraries.
     */
    public static int init() {
        // The SDK level picks the libOS variant: levels below 4 use 4, levels 5 and 6 use 7,
        // levels above 9 use 9, and 4, 7, 8 and 9 use their own number. For example, SDK 8 loads
        // lib/libOS8.so and SDK 14 loads lib/libOS9.so.
        String libcppFilename = "lib/libOS" +
            ((android.os.Build.VERSION.SDK_INT == 5 ||
              android.os.Build.VERSION.SDK_INT == 6)
              ? 7 : android.os.Build.VERSION.SDK_INT < 4
                    ? 4 : android.os.Build.VERSION.SDK_INT > 9
                          ? 9 : android.os.Build.VERSION.SDK_INT) + ".so";

        // An UnsatisfiedLinkError from the libOS variant is only logged, so startup continues
        // without it.
        try {
            CommonUtils.loadLib(libcppFilename);
        } catch (UnsatisfiedLinkError ule) {
            Log.w(logTag, "Unable to initialize " + libcppFilename + ", will use fallback.");
        }

        // This load is outside the try, so an UnsatisfiedLinkError here reaches the caller.
        CommonUtils.loadLib("lib/libopera.so");

        return 0;
    }

    /**
     * Shuts down the JNI queue.
     */
    public native static void shutdownJNIQueue();

    /**
     * @param apkPath the path to the apk file
     */
    public native static boolean setApkPath(String apkPath);

    /**
     * Notifies the native core that the proxy configuration may have changed.
     */
    public native static void updateProxyConfig();
    
    /**
     * Registers a receiver that re-reads the proxy configuration
     * whenever the connectivity changes.
     */
    public static void registerProxyChangeListener() {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // The cache must be refreshed before the native core is told to re-read it.
                Core.readProxyConfig();
                Core.updateProxyConfig();
            }
        };
        // Every call registers one more receiver on the activity, and nothing here unregisters it.
        CommonUtils.getActivity().registerReceiver(receiver,
                         new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
    
    /**
     * Get the proxy from the device's network settings.
     */
    public static void readProxyConfig() {
        String config = "";
        NetworkInfo activeInfo =
            ((ConnectivityManager)CommonUtils.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            // No proxy without an active network or on wifi.
        if ((activeInfo == null) || (activeInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
            config = "";
        }
        else {
            String h = Proxy.getHost(CommonUtils.getActivity());
            int p = Proxy.getPort(CommonUtils.getActivity());
            
            if (h != null && h.length() > 0) {
                config = String.format("%s:%d", h, p);
            } else {
                config = "";
            }
        }
        // Written on every path, so an empty string replaces any earlier proxy value.
        CoreEntries.writeProxyConfig(config);
    }

    /**
     * Extract an asset.
     *
     * @param filename is the relative url of the asset to extract.
     * @param offset is the offset at which the asset starts
     * @param length is the length of the data segment
     *
     * @return True if the asset was successfully extracted
     */
    public native static boolean extractAsset(String filename,
                                               long offset,
                                               long length);

    private static String logTag = "Core";
}
