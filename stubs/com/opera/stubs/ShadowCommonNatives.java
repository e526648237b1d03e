package com.opera.stubs;

import com.opera.common.CommonNatives;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for CommonNatives' natives (the engine's debug log): prints each message. */
@Implements(CommonNatives.class)
public class ShadowCommonNatives {
    @Implementation protected static void logD(String msg) { System.out.println("D " + msg); }
    @Implementation protected static void logD(String tag, String msg) { System.out.println("D " + tag + ": " + msg); }
}
