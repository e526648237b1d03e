package com.opera.plugins;

import android.view.SurfaceView;
import android.view.View;

class OperaPluginSurfacesManager$3 implements Runnable
{
    private SurfaceView surfaceView;

    OperaPluginSurfacesManager$3(SurfaceView sv) {
        surfaceView = sv;
    }

    @Override
    public void run() {
        surfaceView.setVisibility(View.VISIBLE);
    }
}
