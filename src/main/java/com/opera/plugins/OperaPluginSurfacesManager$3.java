package com.opera.plugins;

import android.view.SurfaceView;
import android.view.View;

class OperaPluginSurfacesManager$3 implements Runnable
{
    @Override
    public void run() {
        ((SurfaceView) null).setVisibility(View.VISIBLE);
    }
}
