package com.opera.stubs;

import com.opera.core.GeolocationGpsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the engine's location callback: records each location. */
@Implements(GeolocationGpsProvider.class)
public class ShadowGeolocationGpsProvider {
    @Implementation protected static void updateChangedLocation(boolean hasAlt, boolean hasBear, boolean hasSpd, boolean hasAcc,
            double lat, double pos, double alt, float acc, float bear, float spd) {
        Engine.tell("updateChangedLocation", hasAlt, hasBear, hasSpd, hasAcc, lat, pos, alt, acc, bear, spd);
    }
}
