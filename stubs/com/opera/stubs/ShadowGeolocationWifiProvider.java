package com.opera.stubs;

import com.opera.core.GeolocationWifiProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the engine's Wi-Fi callback: records each network list. */
@Implements(GeolocationWifiProvider.class)
public class ShadowGeolocationWifiProvider {
    @Implementation protected static void updateWifiNetworks(String strings) { Engine.tell("updateWifiNetworks", strings); }
}
