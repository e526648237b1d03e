package com.opera.plugins;

import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

/**
 * Posted runnable that copies the plugin's bounds into the child view's layout and attaches the
 * view on its first run.
 */
class OperaPluginSurfacesManager$ChildView$1 implements Runnable {
    private OperaPluginSurfacesManager$ChildView childView;

    OperaPluginSurfacesManager$ChildView$1(OperaPluginSurfacesManager$ChildView cv) {
        childView = cv;
    }

    @Override
    public void run() {
        OperaPlugin plugin = childView.plugin;
        AbsoluteLayout.LayoutParams params;
        ViewGroup.LayoutParams p = childView.view.getLayoutParams();
        // Existing absolute params are updated in place; params of any other type are replaced.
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

        OperaPlugin ptx = childView.plugin;
        // needsFixedSize is cleared only once the size is applied, so a view that is not yet ready
        // is retried on a later run.
        if (ptx.needsFixedSize) {
            if (childView.view instanceof SurfaceView) {
                SurfaceView sv = (SurfaceView) childView.view;
                if (sv.getHolder() != null) {
                    sv.getHolder().setFixedSize(ptx.fixedWidth, ptx.fixedHeight);
                    ptx.needsFixedSize = false;
                }
            }
        }

        // The view is attached only once. The media overlay flag is set before adding, since
        // surface z-order must be chosen before the view joins the window.
        if (childView.view.getParent() == null) {
            if (childView.view instanceof SurfaceView) {
                SurfaceView sv = (SurfaceView) childView.view;
                sv.getHolder();
                OperaPluginSurfacesManager.reflection_setZOrderMediaOverlay(sv, false);
            }
            // The view is added to the group and to childViews under one lock, so the list matches
            // the attached views.
            synchronized (childView.owner.childViews) {
                childView.owner.surfacesGroup.addView(childView.view);
                childView.owner.childViews.add(childView);
            }
            childView.view.setVisibility(View.VISIBLE);
        }
    }
}
