package com.opera.common;

/**
 * Logging helpers; debug and verbose messages go to native code,
 * the other levels are ignored.
 */
public class Log {

    static public void d(String msg) {
        CommonNatives.logD(msg);
    }

    static public void d(String tag, String msg) {
        CommonNatives.logD(tag, msg);
    }

    /**
     * Error, info and warning messages are dropped.
     */
    static public void e(String nsTaggedString, String msg) {
    }
    
    static public void i(String nsTaggedString, String msg) {
    }
    
    /**
     * Verbose messages go to the same native debug output as d.
     */
    static public void v(String nsTaggedString, String msg) {
        CommonNatives.logD(nsTaggedString, msg);
    }

    static public void w(String nsTaggedString, String msg) {
    }
}
