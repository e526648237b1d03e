/*
 * Carries out one still capture and reports its result through Manager.callNativeListener.
 * Registered as a one-shot preview callback, the first preview frame triggers takePicture with
 * this object as the JPEG callback. onPictureTaken writes the bytes to filePath, then releases the
 * camera and restarts the preview on the handler thread. abort marks the capture aborted and
 * reports -1 at once, and callbacks arriving after that return without reporting.
 */
package com.opera.core.camera;

import com.opera.common.Log;
import com.opera.core.CoreEntries;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

class PictureTaker implements android.hardware.Camera.ErrorCallback, 
                              android.hardware.Camera.PictureCallback, 
                              android.hardware.Camera.PreviewCallback
{

    private long callbackHandle;
    private long contextHandle;
    private String filePath;
    /**
     * Checked by every camera callback, so nothing is reported or started after abort.
     */
    private boolean aborted = false;

    public PictureTaker(long callbackHandle, long contextHandle, String filePath)
    {
        this.callbackHandle = callbackHandle;
        this.contextHandle = contextHandle;
        this.filePath = filePath;
        this.aborted = false;
    }
    
    private static void schedulePreviewRestart()
    {
        // Restart the preview on the handler thread
        CoreEntries.getHandler().post(new Runnable()
        {
            public void run()
            {
                Camera.getInstance().startPreview();
            }
        });
    }
    
    public final void abort()
    {
        aborted = true;
        Log.d("DAPI.camera.PictureTaker", "aborted waiting for callback");
        int status = -1;
        // true makes the listener run immediately instead of after the handler delay.
        Manager.getInstance().callNativeListener(callbackHandle, contextHandle, this.filePath, status, true);
    }

    public void onError(int error, android.hardware.Camera camera)
    {
        Log.e("DAPI.camera.PictureTaker", String.format("onError: %d", error));
        if (aborted)
        {
            Log.d("DAPI.camera.PictureTaker", "onError received when already aborted");
            return;
        }
        
        int status = -1;
        
        // An error is reported at once, then the camera is freed and the preview is brought back.
        Manager.getInstance().callNativeListener(callbackHandle, contextHandle, this.filePath, status, true);
        Camera.getInstance().releaseCamera();
        schedulePreviewRestart();
    }

    public void onPictureTaken(byte[] frame, android.hardware.Camera camera)
    {
        if (aborted)
        {
            Log.d("DAPI.camera.PictureTaker", "onPictureTaken received when already aborted");
            return;
        }

        int status = -1;

        // status stays -1 when frame is null, on an IOException or when memory runs out. It
        // becomes -7 when the file can't be opened and 0 after a full write.
        if (frame != null)
        {
            // write data to file
            try (FileOutputStream fos = new FileOutputStream(filePath))
            {
                fos.write(frame);
                status = 0;
            }
            catch (FileNotFoundException ex)
            {
                status = -7;
            }
            catch (IOException ex)
            {
            }
            catch (OutOfMemoryError ex)
            {
            }
            
            // false defers the listener by 100 ms on the handler thread, so it normally runs after
            // the camera release below.
            Manager.getInstance().callNativeListener(callbackHandle, contextHandle, this.filePath, status, false);
        }
        else
        {
            Log.e("DAPI.camera.PictureTaker", "onPicruteTaken: Error: no data!");
            Manager.getInstance().callNativeListener(callbackHandle, contextHandle, this.filePath, status, false);
        }

        Camera.getInstance().releaseCamera();
        schedulePreviewRestart();
    }

    /**
     * Runs once, because Manager registers this object as a one-shot preview callback; the frame
     * data itself is not used.
     */
    public void onPreviewFrame(byte[] data, android.hardware.Camera camera)
    {
        if (aborted)
        {
            Log.d("DAPI.camera.PictureTaker", "onPreviewFrame received when already aborted");
        }
        else
        {
            // We use this callback as a flag to know that we're ready to
            // take a picture. No shutter or raw callbacks are passed.
            camera.takePicture(null, null, this);
        }
    }
}
