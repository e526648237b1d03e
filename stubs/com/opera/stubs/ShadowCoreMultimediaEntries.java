package com.opera.stubs;

import com.opera.core.CoreMultimediaEntries;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the engine's media player callback: records each message. */
@Implements(CoreMultimediaEntries.class)
public class ShadowCoreMultimediaEntries {
    @Implementation protected static void postMMPlayerMessage(int mpId, int msg, int arg) { Engine.tell("postMMPlayerMessage", mpId, msg, arg); }
}
