package com.opera.stubs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the native engine's state (lib/libbream.so, lib/libopera.so): the record of
 * everything the app tells the engine, one line a call ("name arg arg ..."), which the start
 * prints and tests read, plus the little state the shadows in this folder keep.
 */
public final class Engine {
    public static final List<String> told = Collections.synchronizedList(new ArrayList<String>());
    /** Status calls named here answer -1 (an error code) instead of 0. */
    public static final Set<String> failing = Collections.synchronizedSet(new HashSet<String>());
    /** The engine's named caches of key/values. */
    public static final Map<String, Map<String, Object>> caches = new HashMap<String, Map<String, Object>>();
    static volatile CountDownLatch breamStop = new CountDownLatch(1);
    static volatile boolean loaded = false;

    private Engine() {}

    public static void reset() {
        told.clear();
        failing.clear();
        synchronized (caches) {
            caches.clear();
        }
        breamStop = new CountDownLatch(1);
        loaded = false;
    }

    static void tell(String call, Object... args) {
        StringBuilder line = new StringBuilder(call);
        for (Object arg : args)
            line.append(' ').append(arg);
        told.add(line.toString());
    }

    static int status(String call) {
        return failing.contains(call) ? -1 : 0;
    }

    /** Whether the engine was told exactly this line. */
    public static boolean heard(String line) {
        synchronized (told) {
            return told.contains(line);
        }
    }

    /** The lines that start with this call name, in order. */
    public static List<String> calls(String call) {
        List<String> lines = new ArrayList<String>();
        synchronized (told) {
            for (String line : told)
                if (line.equals(call) || line.startsWith(call + " "))
                    lines.add(line);
        }
        return lines;
    }
}
