package com.opera.core.camera;

import com.opera.common.Log;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

/**
 * Extending CameraImplSdk5 with appropriate implementations for API7
 */
public class CameraImplSdk7 extends CameraImplSdk5
{

    /**
     * Three preview-sized buffers are queued to the camera in registerPreviewCallback. They are held
     * here so the arrays stay referenced while the camera fills them.
     */
    private byte[][] bufferPool;

    private Method addCallbackBufferMethod;

    private Method setPreviewCallbackWithBufferMethod;

    public CameraImplSdk7()
    {
        // The callback buffer methods aren't present in CameraImplSdk5 - so we
        // need to get them through reflection
        try
        {
            // These are looked up by reflection because CameraImplSdk5 has no such methods. If
            // either lookup fails, construction throws, so a live instance always has both Method
            // objects.
            addCallbackBufferMethod = android.hardware.Camera.class.getMethod(
                    "addCallbackBuffer", new Class[] {
                        (new byte[1]).getClass()
                    });
            setPreviewCallbackWithBufferMethod = android.hardware.Camera.class.getMethod(
                    "setPreviewCallbackWithBuffer", new Class[] {
                        android.hardware.Camera.PreviewCallback.class
                    });
        }
        catch (Exception e)
        {
            Log.e("DAPI.camera.CameraImplSdk7", "Problem setting up for addCallbackBuffer: " + e.toString());
            throw new RuntimeException("Can't instanciate CameraImplSdk7");
        }
    }

    /**
     * A failed invoke is only logged. The caller gets no signal that the callback was not changed.
     */
    private void setCallbackWithBuffer(android.hardware.Camera.PreviewCallback callback)
    {
        try
        {
            setPreviewCallbackWithBufferMethod.invoke(hardwareCamera, new Object[] {
                callback
            });
        }
        catch (Exception e)
        {
            Log.e("AR", "invoking setCallbackWithBuffer failed:");
            e.printStackTrace();
        }
    }

    private void addCallbackBuffer(byte[] buffer)
    {
        try
        {
            addCallbackBufferMethod.invoke(hardwareCamera, buffer);
        }
        catch (Exception e)
        {
            Log.e("DAPI.camera.CameraImplSdk7", "invoking addCallbackBuffer failed: " + e.toString());
        }
    }

    /**
     * Swaps in the most recent frame if the lock can be taken within 100 ms.
     */
    @Override
    public final byte[] getPreviewData()
    {
        try
        {
            // The wait is bounded, so a reader never blocks for long behind onPreviewFrame. On
            // timeout or interrupt, the previous frameData is returned unchanged.
            if (getHardwareLock().tryLock(100, TimeUnit.MILLISECONDS))
            {
                try
                {
                    // The frames are swapped, not copied, and only when a new frame has arrived.
                    // The newest frame becomes frameData, and the old frameData goes back to the
                    // camera.
                    if (frameBuffer != null)
                    {
                        byte[] tmp = frameData;
                        frameData = frameBuffer;
                        frameBuffer = null;
                        if (tmp != null)
                        {
                            addCallbackBuffer(tmp);
                        }
                    }
                }
                finally
                {
                    getHardwareLock().unlock();
                }
            }
        }
        catch (InterruptedException e)
        {
            // We have a possibly valid frame in the frameData anyway.
        }
        // frameData is null until the first frame has been swapped in after registerPreviewCallback.
        // It is read once, as disablePreview may clear it on another thread.
        byte[] data = frameData;
        if (data == null)
        {
            throw new IllegalStateException("No preview data ready yet!");
        }
        else
        {
            return data;
        }
    }

    /**
     * This runs on the camera callback thread. tryLock does not wait, so a reader holding the lock
     * never stalls delivery. A frame that can't be stored goes straight back to the camera queue.
     */
    @Override
    public void onPreviewFrame(byte[] data, android.hardware.Camera camera)
    {
        if (data == null)
        {
            // Ignore empty frames instead of crashing
            Log.e("DAPI.camera.CameraImplSdk7", "No data received in onPreviewFrame callback!");
        }
        else if (getHardwareLock().tryLock())
        {
            try
            {
                // frameBuffer is null right after a reset, so the first frame has no older buffer
                // to return.
                if (frameBuffer != null)
                {
                    // The previous unread buffer goes back to the camera, which keeps the three
                    // pooled buffers circulating.
                    addCallbackBuffer(frameBuffer);
                }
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
            // We failed to acquire the lock on camera hardware preview buffer,
            // so we do not have to handle it, and therefore we add it back to
            // the buffer queue
            addCallbackBuffer(data);
        }
    }

    @Override
    protected void registerPreviewCallback()
    {
        getHardwareLock().lock();
        try
        {
            int bufferLength = previewBufferLength();
            bufferPool = new byte[3][];
            for (int i = 0; i < 3; ++i)
            {
                bufferPool[i] = new byte[bufferLength];
            }
            // Reset the frame references
            frameBuffer = null;
            // Both references are cleared under the lock, so getPreviewData never returns a frame
            // from a previous pool or size.
            frameData = null;
            for (int i = 0; i < 3; ++i)
            {
                addCallbackBuffer(bufferPool[i]);
            }
        }
        finally
        {
            getHardwareLock().unlock();
        }
        // The callback is registered only after the buffers are queued and the lock is released,
        // because onPreviewFrame takes the same lock.
        setCallbackWithBuffer(this);
    }

    /**
     * Cancels the preview callback. cameraImpl hardware object has to be valid.
     */
    @Override
    protected void clearPreviewCallback()
    {
        bufferPool = null;
        frameBuffer = null;
        setCallbackWithBuffer(null);
    }

    protected final int previewBufferLength()
    {
        android.hardware.Camera.Size previewSize = hardwareCamera.getParameters().getPreviewSize();
        // For example, 640x480 gives 640*480*3/2 = 460800 bytes.
        return (previewSize.width * previewSize.height * 3) / 2; // 12 bits per pixel
    }

}
