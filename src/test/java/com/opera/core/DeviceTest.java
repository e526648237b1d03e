/*
 * Checks that the device data providers pass GPS fixes, Wi-Fi scan results and sensor values to
 * the engine, seen through the engine's call log. Each test starts the browser activity and
 * suspends Geolocation at once, so providers left running by earlier tests stay quiet until a test
 * resumes them. App.exit ends the activity after each test. App.waitFor guards every check that
 * depends on background work, and waitFor(() -> true) comes before each check that something did
 * not happen.
 */
package com.opera.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.opera.Opera;
import com.opera.stubs.App;
import com.opera.stubs.Engine;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** Each test starts the providers it needs; a later start resumes those an earlier test made, so they are suspended first. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DeviceTest {
    /**
     * A new controller is made for each test by start.
     */
    private ActivityController<Opera> controller;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        controller = App.start(App.view("http://example.com/"));
        // A later start resumes the providers an earlier test made.
        Geolocation.suspend();
    }

    @After
    public void exit() {
        App.exit(controller);
    }

    /**
     * Only the latitude varies between fixes, so each expected engine string differs in that one
     * number.
     */
    private static Location location(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(10.75);
        location.setAltitude(12);
        location.setAccuracy(5);
        location.setBearing(90);
        location.setSpeed(3);
        return location;
    }

    @Test
    public void gpsLocationsReachTheEngineWhileResumed() {
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The grant comes before start, which registers the GPS request checked next.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION); // the user's grant
        GeolocationGpsProvider.start();
        // The provider asks for GPS updates every 2000 ms.
        assertEquals(2000, shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getIntervalMillis());
        shadowOf(locations).simulateLocation(location(59.5));
        // After the four true flags, the engine gets latitude, longitude, altitude, accuracy,
        // bearing and speed as doubles, in that order.
        App.waitFor(() -> Engine.heard("updateChangedLocation true true true true 59.5 10.75 12.0 5.0 90.0 3.0"));

        // While suspended, the 60.5 fix is dropped, so the count stays at 1.
        Geolocation.suspend();
        shadowOf(locations).simulateLocation(location(60.5));
        App.waitFor(() -> true);
        assertTrue(Engine.calls("updateChangedLocation").size() == 1);
        // After resume, the 61.5 fix reaches the engine and makes the count 2.
        Geolocation.resume();
        shadowOf(locations).simulateLocation(location(61.5));
        App.waitFor(() -> Engine.calls("updateChangedLocation").size() == 2);
        GeolocationGpsProvider.stop();
        // Stopping removes the GPS location request entirely.
        assertTrue(shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    private static ScanResult network(String bssid, String ssid, int frequency, int level) {
        ScanResult result = new ScanResult();
        result.BSSID = bssid;
        result.SSID = ssid;
        result.frequency = frequency;
        result.level = level;
        return result;
    }

    @Test
    public void wifiScansReachTheEngine() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        GeolocationGpsProvider.start(); // a running GPS provider does not keep Wi-Fi off
        GeolocationWifiProvider.start();
        GeolocationWifiProvider.scanWifiNetworks();
        // A scan with no networks leads to no engine call at all.
        shadowOf(wifi).setScanResults(Collections.<ScanResult>emptyList());
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        App.waitFor(() -> true);
        assertTrue(Engine.calls("updateWifiNetworks").isEmpty());

        shadowOf(wifi).setScanResults(Arrays.asList(network("00:11:22:aa:bb:cc", "home", 2412, -60), network("de:ad:be:ef:00:01", "cafe", 5180, -75)));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // Each BSSID is upper-cased with its colons turned into dashes, and every network is sent
        // as BSSID, SSID, frequency and level, each field ending in "|".
        App.waitFor(() -> Engine.heard("updateWifiNetworks 00-11-22-AA-BB-CC|home|2412|-60|DE-AD-BE-EF-00-01|cafe|5180|-75|"));

        // After stop, further scan broadcasts are not reported, so the count stays at 1.
        GeolocationWifiProvider.stop();
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        App.waitFor(() -> true);
        assertEquals(1, Engine.calls("updateWifiNetworks").size());
    }

    @Test
    public void sensorValuesReachTheEngine() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Only an orientation sensor is registered, so asking for a gyroscope returns null.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        assertNull(AndroidOpSensor.createInstance(Sensor.TYPE_GYROSCOPE, 4));
        AndroidOpSensor sensor = AndroidOpSensor.createInstance(Sensor.TYPE_ORIENTATION, 5);
        // The created instance is an AndroidOpSensorSDK4, and it is that object that gets
        // registered as the listener.
        App.waitFor(() -> shadowOf(sensors).hasListener((AndroidOpSensorSDK4) sensor));

        SensorEvent event = SensorEventBuilder.newBuilder(orientation, new float[] { 90, 10, 3 }).setTimestamp(2000000L).build();
        shadowOf(sensors).sendSensorEventToListeners(event);
        // Traced values: 90 arrives as 270.0, 10 as -10.0 and 3 unchanged, and the 2,000,000 ns
        // timestamp as 2.0 ms, all after the sensor id 5.
        assertTrue(Engine.heard("notifyValueChangedNative 5 270.0 -10.0 3.0 2.0"));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] { 1, 2, 3 }).build());
        assertEquals(1, Engine.calls("notifyValueChangedNative").size()); // under 100 ms after the last
    }
}
