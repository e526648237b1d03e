package com.opera.core;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.opera.common.CommonUtils;
import com.opera.common.Log;

/**
 * <p>Listens to device Global Positioning System (GPS) for device 
 * location updates.</p>
 *
 */
public class GeolocationGpsProvider extends Geolocation implements
        LocationListener {

    /* 
     * Notify the underlying JNI system that location has changed
     */
    private native static void updateChangedLocation(boolean hasAlt,
                                                     boolean hasBear,
                                                     boolean hasSpd,
                                                     boolean hasAcc,
                                                     double lat,
                                                     double pos,
                                                     double alt,
                                                     float acc,
                                                     float bear,
                                                     float spd);

    @Override
    public final void onResume() {
        start();
    }

    @Override
    public final void onSuspend() {
        stop();
    }

    /*
     * This provider uses the API system provided by Android to
     * determine device location via GPS.
     */
    public static void start() {
        // Guarded by this provider's own active flag, so the Wi-Fi provider does not stop it.
        if (!active) {
            // The instance and the LocationManager are created only once. The constructor
            // registers the instance, so resume() and suspend() reach it.
            if (instance == null) {
                instance = new GeolocationGpsProvider();
                locationManager = (LocationManager) CommonUtils.getActivity()
                        .getSystemService(Context.LOCATION_SERVICE);
            }

            if (locationManager != null && instance != null) {
                try {
                    // Updates come at most every 2000 ms, with any change in distance, and are
                    // delivered on the main looper.
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            // minTime : millisec
                            2000,
                            // minDistance : meters
                            0,
                            instance, Looper.getMainLooper());
                } catch (Exception e) {
                    Log.e("OPERA", "Geolocation exception " + e);
                }
                // active is set even when the request threw. A later start() will not retry until
                // stop() clears it.
                active = true;
            }
        }
    }

    /*
     * Stop updating location information.
     */
    public static void stop() {
        if (active) {
            if (locationManager != null && instance != null) {
                // active is cleared only if the manager and instance exist.
                locationManager.removeUpdates(instance);
                active = false;
            }
        }
    }

    /*
     * Report the location to the underlying JNI core system.
     */
    @Override
    public void onLocationChanged(Location loc) {
        // The longitude goes into the parameter named pos. The argument order must match the
        // native signature.
        updateChangedLocation(loc.hasAltitude(), loc.hasBearing(),
                loc.hasSpeed(), loc.hasAccuracy(), loc.getLatitude(),
                loc.getLongitude(), loc.getAltitude(), loc.getAccuracy(),
                loc.getBearing(), loc.getSpeed());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    private GeolocationGpsProvider() {
        Geolocation.register(this);
    }

    private static GeolocationGpsProvider instance = null;
    private static LocationManager locationManager = null;

    /**
     * Set by start() and cleared by stop(). Each provider has its own, so starting one does not
     * keep the other from starting.
     */
    private static boolean active = false;
}
