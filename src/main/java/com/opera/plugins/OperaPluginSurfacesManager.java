package com.opera.plugins;

import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.opera.common.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Keeps plugin child views inside the surfaces group: ChildView tasks lay out, attach, hide and
 * remove views on the group's thread, updating the childViews list under its own lock together
 * with the group's children. It also owns at most one fullscreen holder at a time and reaches
 * SurfaceView z-order setters by reflection.
 */
public class OperaPluginSurfacesManager {
    /**
     * Mirrors the ChildView objects whose views LayoutTask added to the group; every change is
     * made while synchronized on this list.
     */
    final ArrayList childViews = new ArrayList();
    /**
     * Only touched inside runnables posted to the group, so creation and dismissal happen on one
     * thread.
     */
    OperaPluginFullscreenHolder fullscreenHolder = null;
    final OperaPluginSurfacesGroup surfacesGroup;

    public OperaPluginSurfacesManager(OperaPluginSurfacesGroup group) {
        surfacesGroup = group;
        // Registers with the plugin manager before asking it for its instance, passing the group's
        // context.
        OperaPluginManager.setOperaPluginSurfacesManager(this);
        OperaPluginManager.getInstance(surfacesGroup.getContext());
    }

    /**
     * Looks up a SurfaceView method by name with one boolean parameter and calls it on sv; the
     * four caught reflection failures give false, while unchecked exceptions propagate.
     */
    private static boolean setSurfaceFlag(SurfaceView sv, boolean value, String fn) {
        boolean success = false;
        try {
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

    final ChildView createChildView() {
        return new ChildView(this);
    }

    public final void showFullscreen(final ChildView childView) {
        // Posted so the dialog is built on the group's thread, in the order calls were made.
        surfacesGroup.post(new Runnable() {
            @Override
            public void run() {
                // A second request replaces the first; dismissing the old holder runs its onStop,
                // which detaches its view and restores the orientation.
                if (fullscreenHolder != null) {
                    Log.d("OPSM", "There is already plugin in fullscreen! Dismissing it.");
                    fullscreenHolder.dismiss();
                }
                fullscreenHolder = new OperaPluginFullscreenHolder(surfacesGroup.getContext(), (int) childView.pluginId);
                fullscreenHolder.setContentView(childView.view);
                // Not cancelable, so the dialog ends only through dismiss, and back goes through
                // the holder's own override.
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
                // Cleared even when no holder existed, so the next showFullscreen starts fresh.
                fullscreenHolder = null;
            }
        });
    }

    /**
     * Links a plugin and its view to this manager; the nested tasks act on it once posted to the
     * group.
     */
    static class ChildView {
        public int left, top, childWidth, childHeight;
        final OperaPluginSurfacesManager owner;
        public OperaPlugin plugin;
        public View view;
        public long pluginId;

        ChildView(OperaPluginSurfacesManager m) {
            owner = m;
        }

        /**
         * Removal is posted to the group so it runs on its thread, once the group is attached if
         * it is not; a null view is only logged.
         */
        public final void removeFromGroup() {
            if (view == null)
                Log.d("OPSM", "Trying to remove child where mView is null");
            else
                owner.surfacesGroup.post(new RemoveTask(this));
        }

        static class LayoutTask implements Runnable {
            private ChildView childView;

            LayoutTask(ChildView cv) {
                childView = cv;
            }

            @Override
            public void run() {
                OperaPlugin plugin = childView.plugin;
                AbsoluteLayout.LayoutParams params;
                ViewGroup.LayoutParams p = childView.view.getLayoutParams();
                // Existing AbsoluteLayout params are updated in place; any other kind is replaced,
                // since the group positions children by x and y.
                if (p instanceof AbsoluteLayout.LayoutParams) {
                    params = (AbsoluteLayout.LayoutParams) p;
                    params.width = plugin.width;
                    params.height = plugin.height;
                    params.x = plugin.x;
                    params.y = plugin.y;
                } else {
                    params = new AbsoluteLayout.LayoutParams(plugin.width, plugin.height, plugin.x, plugin.y);
                }
                childView.view.setLayoutParams(params);

                if (plugin.needsFixedSize) {
                    if (childView.view instanceof SurfaceView) {
                        SurfaceView sv = (SurfaceView) childView.view;
                        if (sv.getHolder() != null) {
                            sv.getHolder().setFixedSize(plugin.fixedWidth, plugin.fixedHeight);
                            // The flag is cleared only once the size was applied, so a view
                            // without a holder retries on the next layout.
                            plugin.needsFixedSize = false;
                        }
                    }
                }

                // A parentless view is attached here; a view already in the group only gets its
                // geometry updated.
                if (childView.view.getParent() == null) {
                    if (childView.view instanceof SurfaceView) {
                        SurfaceView sv = (SurfaceView) childView.view;
                        sv.getHolder();
                        // The z-order flag is set before addView, so the view carries it when it
                        // joins the group.
                        OperaPluginSurfacesManager.reflection_setZOrderMediaOverlay(sv, false);
                    }
                    // Adding to the group and to the list under one lock keeps them in step with
                    // RemoveTask.
                    synchronized (childView.owner.childViews) {
                        childView.owner.surfacesGroup.addView(childView.view);
                        childView.owner.childViews.add(childView);
                    }
                    childView.view.setVisibility(View.VISIBLE);
                }
            }
        }

        static class RemoveTask implements Runnable {
            private ChildView childView;

            RemoveTask(ChildView cv) {
                childView = cv;
            }

            @Override
            public void run() {
                synchronized (childView.owner.childViews) {
                    childView.owner.surfacesGroup.removeView(childView.view);
                    childView.owner.childViews.remove(childView);
                }
            }
        }

        static class HideTask implements Runnable {
            private ChildView childView;

            HideTask(ChildView cv) {
                childView = cv;
            }

            @Override
            public void run() {
                // INVISIBLE hides the view but keeps its place in the layout.
                childView.view.setVisibility(View.INVISIBLE);
            }
        }
    }

    static class ShowTask implements Runnable {
        private SurfaceView surfaceView;

        ShowTask(SurfaceView sv) {
            surfaceView = sv;
        }

        @Override
        public void run() {
            surfaceView.setVisibility(View.VISIBLE);
        }
    }
}
