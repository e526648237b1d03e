package com.opera.stubs;

import com.opera.plugins.PluginCoreNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the engine's plugin entry points: records each event. */
@Implements(PluginCoreNative.class)
public class ShadowPluginCoreNative {
    @Implementation protected static void handlePluginVisibilityEvent(long plugin, boolean visible) { Engine.tell("handlePluginVisibilityEvent", plugin, visible); }
    @Implementation protected static void handlePluginPauseResumeEvent(long plugin, boolean pause) { Engine.tell("handlePluginPauseResumeEvent", plugin, pause); }
    @Implementation protected static void handlePluginOnFocus(long plugin, int onFocus) { Engine.tell("handlePluginOnFocus", plugin, onFocus); }
    @Implementation protected static void handlePluginKeyEvent(long plugin, int type, int modifiers, int key_code, boolean key_pressed, boolean captured, int time, int key_char) {
        Engine.tell("handlePluginKeyEvent", plugin, type, modifiers, key_code, key_pressed, captured, time, key_char);
    }
    @Implementation protected static void handlePluginFullscreenTouchEvent(long plugin, int x, int y, int action) { Engine.tell("handlePluginFullscreenTouchEvent", plugin, x, y, action); }
    @Implementation protected static void handlePluginExitFullscreen(long plugin) { Engine.tell("handlePluginExitFullscreen", plugin); }
    @Implementation protected static void handlePluginCharacterEvent(long plugin, char symbol) { Engine.tell("handlePluginCharacterEvent", plugin, symbol); }
    @Implementation protected static void handlePluginFreeMemoryEvent(long plugin) { Engine.tell("handlePluginFreeMemoryEvent", plugin); }
    @Implementation protected static void reloadAllPlugins() { Engine.tell("reloadAllPlugins"); }
}
