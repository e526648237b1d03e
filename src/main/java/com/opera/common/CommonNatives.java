package com.opera.common;

/**
 * Native logging entry points.
 */
public class CommonNatives {

    /**
     * Sends a debug message to native logging; the second form adds a tag.
     */
    public static native void logD(String msg);
    public static native void logD(String tag, String msg);
}
