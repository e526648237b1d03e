/*
 * Provides the single SurfaceView that the camera preview is drawn on. getInstance(Context)
 * creates it, and the no-argument getInstance only returns it and logs if it doesn't exist yet.
 * Its surface callbacks hand this view to Camera when the surface is created and null when it is
 * destroyed.
 */
package com.opera.core.camera;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.opera.common.Log;

public class PreviewSurface extends SurfaceView implements SurfaceHolder.Callback
{
    private static PreviewSurface instance = null;

    private PreviewSurface(Context context)
    {
        super(context);
        getHolder().addCallback(this);

        // The push-buffer type lets the camera feed preview frames into the surface directly.
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    public static PreviewSurface getInstance()
    {
        if (instance == null)
        {
            Log.e("DAPI.camera.PreviewSurface", "PreviewSurface instance requested before it's been initialized!");
        }
        return instance;
    }

    public static PreviewSurface getInstance(Context context)
    {
        // Once the instance exists, a context passed later is ignored.
        if (instance == null)
        {
            instance = new PreviewSurface(context);
        }
        return instance;
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
    {
    }

    public void surfaceCreated(SurfaceHolder holder)
    {
        if (Camera.getInstance() != null)
        {
            Camera.getInstance().setPreviewSurface(this);
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder)
    {
        if (Camera.getInstance() != null)
        {
            Camera.getInstance().setPreviewSurface(null);
        }
    }

}
