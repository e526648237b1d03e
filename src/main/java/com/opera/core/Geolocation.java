package com.opera.core;

import java.util.ArrayList;

/**
 * Manages an underlying Geolocation provider to determine device position.
 *
 */
public abstract class Geolocation {

    /**
     * Starts the provider.
     */
    public abstract void onResume();

    /**
     * Stops the provider.
     */
    public abstract void onSuspend();

    /**
     * Register a provider with the system.
     */
    protected static void register(Geolocation provider) {
        // Called from provider constructors, so a provider joins the list when its single instance
        // is first created.
        providers.add(provider);
    }
    
    /**
     * Resume and activate the geolocation subsystem (providers may be
     * started). 
     */
    public static void resume() {
        // Only providers already registered are resumed. A provider never started has no instance
        // yet.
        for (Geolocation provider : providers) {
            provider.onResume();
        }
    }

    /**
     * Suspend (de-activate) the geolocation subsystem.
     */
    public static void suspend() {
        for (Geolocation provider : providers) {
            provider.onSuspend();
        }
    }
    
    private static ArrayList<Geolocation> providers = new ArrayList<Geolocation>();
}
