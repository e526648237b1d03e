package com.opera.plugins;

class OperaPluginSurfacesManager$ChildView$2 implements Runnable {
    private OperaPluginSurfacesManager$ChildView childView;

    OperaPluginSurfacesManager$ChildView$2(OperaPluginSurfacesManager$ChildView cv) {
        childView = cv;
    }

    @Override
    public void run() {
        // The same lock used when adding keeps the group and childViews in step during removal.
        synchronized (childView.owner.childViews) {
            childView.owner.surfacesGroup.removeView(childView.view);
            childView.owner.childViews.remove(childView);
        }
    }
}
