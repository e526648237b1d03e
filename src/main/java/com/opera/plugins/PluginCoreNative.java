package com.opera.plugins;

/**
 * Static entry points into native plugin code; each takes a plugin handle except reloadAllPlugins,
 * and calling one before its native library is loaded throws UnsatisfiedLinkError.
 */
public class PluginCoreNative {

    public static native void handlePluginVisibilityEvent(long plugin, boolean visible);

    public static native void handlePluginPauseResumeEvent(long plugin, boolean pause);

    public static native void handlePluginOnFocus(long plugin, int onFocus);

    public static native void handlePluginKeyEvent(long plugin, int type, int modifiers,
                                                   int key_code, boolean key_pressed,
                                                   boolean captured, int time, int key_char);

    public static native void handlePluginFullscreenTouchEvent(long plugin, int x, int y, int action);

    public static native void handlePluginExitFullscreen(long plugin);

    /**
     * Receives one UTF-16 char at a time; PluginInputConnection.commitText calls it once per char
     * of committed text.
     */
    public static native void handlePluginCharacterEvent(long plugin, char symbol);

    public static native void handlePluginFreeMemoryEvent(long plugin);

    public static native void reloadAllPlugins();
}
