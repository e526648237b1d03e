/*
 * Reports the Wi-Fi networks the device can see to the native core by listening for scan-result
 * broadcasts. start() creates the single instance on first use, builds a filter and receiver,
 * registers them and sets active. stop() unregisters the receiver and clears all three. Because
 * the constructor registers the instance with Geolocation, Geolocation.resume() and suspend()
 * reach start() and stop() through onResume() and onSuspend(). scanWifiNetworks() only requests a
 * scan, so results arrive through the receiver, and only while it is registered.
 */
package com.opera.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.opera.common.CommonUtils;

import java.util.List;

/**
 * <p>Listens to Wi-Fi scan results and reports the visible networks
 * to the native core.</p>
 *
 */
public class GeolocationWifiProvider extends Geolocation {

    /** 
     * Internal JNI call to set the updated Wi-Fi network information
     */
    native static void updateWifiNetworks(String strings);

    /**
     * Requests a scan of the Wi-Fi networks.
     */
    public static void scanWifiNetworks() {
        WifiManager wifiManager = 
                (WifiManager) CommonUtils.getActivity().getSystemService(Context.WIFI_SERVICE);
        // startScan returns before results exist, so results come later as a
        // SCAN_RESULTS_AVAILABLE_ACTION broadcast to scanReceiver.
        wifiManager.startScan();
    }

    /*
     * Registers a receiver for Wi-Fi scan results.
     */
    public static void start() {
        if (!active) {
            if (instance == null) {
                // Created only once, so the provider is registered with Geolocation a single time,
                // even across repeated start/stop cycles.
                instance = new GeolocationWifiProvider();
            }
            scanFilter = new IntentFilter(
                    WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            scanReceiver = new BroadcastReceiver() {
                @Override
                public final void onReceive(Context context, Intent intent) {
                    List<ScanResult> scans =
                            ((WifiManager) context
                                    .getSystemService(Context.WIFI_SERVICE))
                                    .getScanResults();
                    // An empty result list makes no native call.
                    if (!scans.isEmpty()) {
                        String strings = new String();
                        for (ScanResult res : scans) {
                            // Each network becomes four bar-terminated fields, for example
                            // "aa:bb:cc:dd:ee:ff", "Home", 2412, -60 gives
                            // "AA-BB-CC-DD-EE-FF|Home|2412|-60|", so records join without
                            // separators.
                            strings +=
                                    String.format(
                                            "%s|%s|%d|%d|",
                                            res.BSSID.toUpperCase().replace(
                                                    ':', '-'), res.SSID,
                                            res.frequency, res.level);
                        }
                        updateWifiNetworks(strings);
                    }
                }
            };

            if (scanFilter != null) {
                CommonUtils.getActivity().registerReceiver(scanReceiver, scanFilter);
                active = true;
            }
        }
    }

    /**
     * Stop the Wi-Fi network provider.
     */
    public static void stop() {
        if (active) {
            if (scanFilter != null) {
                if (scanReceiver != null) {
                    // Clearing the fields and active lets the next start() build and register a
                    // fresh receiver.
                    CommonUtils.getActivity().unregisterReceiver(scanReceiver);
                    scanFilter = null;
                    scanReceiver = null;
                    active = false;
                }
            }
        }
    }

    @Override
    public final void onResume() {
        start();
    }

    @Override
    public final void onSuspend() {
        stop();
    }

    private GeolocationWifiProvider() {
        Geolocation.register(this);
    }

    private static GeolocationWifiProvider instance = null;
    
    private static BroadcastReceiver scanReceiver = null;
    private static IntentFilter scanFilter = null;

    /**
     * Set by start() and cleared by stop(), for this provider alone.
     */
    private static boolean active = false;
}
