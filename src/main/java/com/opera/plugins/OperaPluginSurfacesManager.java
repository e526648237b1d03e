package com.opera.plugins;

import android.view.SurfaceView;

import com.opera.common.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class OperaPluginSurfacesManager {
    final ArrayList childViews = new ArrayList();
    OperaPluginFullscreenHolder fullscreenHolder = null;
    final OperaPluginSurfacesGroup surfacesGroup;

    public OperaPluginSurfacesManager(OperaPluginSurfacesGroup group) {
        surfacesGroup = group;
        // The manager is registered before the manager singleton is first requested with a
        // context.
        OperaPluginManager.setOperaPluginSurfacesManager(this);
        OperaPluginManager.getInstance(surfacesGroup.getContext());
    }

    private static boolean setSurfaceFlag(SurfaceView sv, boolean value, String fn) {
        boolean success = false;
        try {
            // The method is looked up by name through reflection. Any lookup or invocation failure
            // gives false instead of throwing.
            Method method = Class.forName("android.view.SurfaceView").getDeclaredMethod(fn, boolean.class);
            method.invoke(sv, value);
            success = true;
        } catch (ClassNotFoundException | NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
        }
        return success;
    }

    public static boolean reflection_setZOrderMediaOverlay(SurfaceView sv, boolean display) {
        return setSurfaceFlag(sv, display, "setZOrderMediaOverlay");
    }

    public static boolean reflection_setZOrderOnTop(SurfaceView sv, boolean onTop) {
        return setSurfaceFlag(sv, onTop, "setZOrderOnTop");
    }

    final OperaPluginSurfacesManager$ChildView createChildView() {
        return new OperaPluginSurfacesManager$ChildView(this);
    }

    public final void showFullscreen(final OperaPluginSurfacesManager$ChildView childView) {
        // This runs on the group's thread. A holder that is already showing is dismissed first, so
        // at most one stays referenced.
        surfacesGroup.post(new Runnable() {
            @Override
            public void run() {
                if (fullscreenHolder != null) {
                    Log.d("OPSM", "There is already plugin in fullscreen! Dismissing it.");
                    fullscreenHolder.dismiss();
                }
                fullscreenHolder = new OperaPluginFullscreenHolder(surfacesGroup.getContext(), (int) childView.pluginId);
                fullscreenHolder.setContentView(childView.view);
                fullscreenHolder.setCancelable(false);
                fullscreenHolder.setCanceledOnTouchOutside(false);
                fullscreenHolder.show();
            }
        });
    }

    public final void dismissFullscreen() {
        surfacesGroup.post(new Runnable() {
            @Override
            public void run() {
                if (fullscreenHolder != null) {
                    fullscreenHolder.dismiss();
                }
                // The field is cleared even when nothing was shown, so the next showFullscreen
                // builds a fresh holder.
                fullscreenHolder = null;
            }
        });
    }

}
