/*
 * Preview-frame handling for API level 8, where Camera's buffer methods are called directly rather
 * than through reflection. registerPreviewCallback queues three preview-sized buffers and
 * registers this object. onPreviewFrame keeps the newest frame in frameBuffer under the hardware
 * lock and returns the frame it replaces to the camera. clearPreviewCallback drops the pool and
 * unregisters the callback.
 */
package com.opera.core.camera;

import android.app.Activity;
import android.view.Display;
import android.view.WindowManager;

import com.opera.common.CommonUtils;
import com.opera.common.Log;

/**
 * Extending CameraImplSdk7 with appropriate implementations for API8
 */
public class CameraImplSdk8 extends CameraImplSdk7
{

    /**
     * This pool is kept across registerPreviewCallback calls and reused until clearPreviewCallback
     * nulls it.
     */
    private byte[][] bufferPool;

    @Override
    public final int getDisplayRotation()
    {
        // The rotation comes from the default display of the current activity, not from the
        // camera.
        Display d = ((WindowManager) CommonUtils.getActivity().getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
        return d.getOrientation();
    }

    @Override
    public void onPreviewFrame(byte[] data, android.hardware.Camera camera)
    {
        if (data == null)
        {
            // Ignore empty frames instead of crashing
            Log.e("DAPI.camera.CameraImplSdk8", "No data received in onPreviewFrame callback!");
        }
        else if (getHardwareLock().tryLock())
        {
            try
            {
                // The frame held so far goes back to the camera queue before it is replaced, so
                // the pooled buffers keep circulating.
                camera.addCallbackBuffer(frameBuffer);
                frameBuffer = data;
                Manager.getInstance().onPreviewCallback();
            }
            finally
            {
                getHardwareLock().unlock();
            }
        }
        else
        {
            // If the lock is held elsewhere, for example while getPreviewData swaps frames, this
            // frame is dropped and its buffer is queued again at once.
            Log.d("DAPI.camera.CameraImplSdk8", "Can't get a lock on preview buffer");
            camera.addCallbackBuffer(data);
        }
    }

    @Override
    protected final void registerPreviewCallback()
    {
        getHardwareLock().lock();
        // The pool is built only when none exists, so buffer lengths stay fixed until
        // clearPreviewCallback nulls it.
        if (bufferPool == null)
        {
            int bufferLength = previewBufferLength();
            bufferPool = new byte[3][];
            for (int i = 0; i < 3; ++i)
            {
                bufferPool[i] = new byte[bufferLength];
            }
        }
        // Reset the frame reference
        frameBuffer = null;
        getHardwareLock().unlock();
        // The buffers are queued after the lock is released and before the callback is registered.
        for (byte[] buffer : bufferPool)
        {
            hardwareCamera.addCallbackBuffer(buffer);
        }
        hardwareCamera.setPreviewCallbackWithBuffer(this);
    }

    /**
     * Cancels the preview callback. cameraImpl hardware object has to be valid.
     */
    @Override
    protected final void clearPreviewCallback()
    {
        bufferPool = null;
        frameBuffer = null;
        hardwareCamera.setPreviewCallbackWithBuffer(null);
    }

}
