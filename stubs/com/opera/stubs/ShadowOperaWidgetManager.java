package com.opera.stubs;

import android.graphics.Bitmap;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine's widget connection: positive connection ids, an icon is ready (2)
 * once it is requested and not ready (1) before, and paints as a solid colour.
 */
@Implements(className = "com.opera.bream.OperaWidgetManager")
public class ShadowOperaWidgetManager {
    public static final int ICON_COLOUR = 0xFFCC0F14;
    private static int lastConnection = 0;
    /** Icons requested as "connection/widget"; an icon the engine drops leaves this set. */
    public static final Set<String> requested = new HashSet<String>();

    @Implementation protected synchronized int native_open() { Engine.tell("widgetOpen"); return ++lastConnection; }
    @Implementation protected void native_close(int con) { Engine.tell("widgetClose", con); }
    @Implementation protected void native_requestwidgetlist(int con) { Engine.tell("requestWidgetList", con); }
    @Implementation protected void native_requestwidgetinfo(int con, int wid) { Engine.tell("requestWidgetInfo", con, wid); }

    @Implementation protected void native_requesticondata(int con, int wid) {
        Engine.tell("requestIconData", con, wid);
        synchronized (requested) {
            requested.add(con + "/" + wid);
        }
    }

    @Implementation protected void native_requeststaticicondata(int con, int wid) { Engine.tell("requestStaticIconData", con, wid); }

    @Implementation protected int native_iconDataStatus(int con, int wid) {
        synchronized (requested) {
            return requested.contains(con + "/" + wid) ? 2 : 1;
        }
    }

    @Implementation protected boolean native_paintIconToBitmap(int con, int wid, Bitmap pixels) {
        pixels.eraseColor(ICON_COLOUR);
        return true;
    }

    @Implementation protected void native_activateWM(int con) { Engine.tell("activateWM", con); }
    @Implementation protected void native_deactivateWM(int con) { Engine.tell("deactivateWM", con); }
    @Implementation protected void native_setWidgetSize(int con, int wid, int x, int y) { Engine.tell("setWidgetSize", con, wid, x, y); }
    @Implementation protected void native_startWidget(int con, int wid) { Engine.tell("startWidget", con, wid); }
    @Implementation protected void native_claimOwnership(int con, int wid) { Engine.tell("claimOwnership", con, wid); }
}
