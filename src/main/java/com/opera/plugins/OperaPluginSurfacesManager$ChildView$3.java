package com.opera.plugins;

import android.view.View;

class OperaPluginSurfacesManager$ChildView$3 implements Runnable
{
    private OperaPluginSurfacesManager$ChildView childView;

    OperaPluginSurfacesManager$ChildView$3(OperaPluginSurfacesManager$ChildView cv) {
        childView = cv;
    }

    @Override
    public void run() {
        childView.view.setVisibility(View.INVISIBLE);
    }
}
