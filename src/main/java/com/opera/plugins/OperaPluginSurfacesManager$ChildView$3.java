package com.opera.plugins;

import android.view.View;

class OperaPluginSurfacesManager$ChildView$3 implements Runnable
{
    @Override
    public void run() {
        ((OperaPluginSurfacesManager$ChildView) null).view.setVisibility(View.INVISIBLE);
    }
}
