/*
 * Gives the rest of the app shared access to the device camera, through a subclass chosen by
 * platform level and created on first request. Callers bracket their use with openCamera and
 * releaseCamera. The hardware camera stays open while the use count is above zero, and when the
 * count drops to zero a timer task is scheduled ten seconds later. reset records whether preview
 * was running and closes everything. scheduleEnablePreview later restarts preview on the core
 * handler if it was running. Preview control, frame data and size queries are left to subclasses.
 */
package com.opera.core.camera;

import android.hardware.Camera.Size;

import com.opera.common.Log;
import com.opera.core.CoreEntries;

import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class Camera 
implements 
android.hardware.Camera.PreviewCallback,
android.hardware.Camera.ErrorCallback
{
    private static Camera instance = null;
    private Timer releaseTimer;
    /** Increased by openCamera(), decreased by releaseCamera(). As long
     * as this value is greater than zero, hardware camera is kept open and initialized. */
    private int usageCount;
    /**
     * Kept so that a camera opened later is given the same display.
     */
    private PreviewSurface previewSurface;
    protected android.hardware.Camera hardwareCamera;
    /**
     * Created on the first openCamera and never replaced, so getHardwareLock returns null until
     * the camera has been opened once. Subclasses use it to pass preview frames between threads.
     */
    private ReentrantLock hardwareLock;
    /**
     * Set by reset when preview was running; scheduleEnablePreview acts on it.
     */
    protected boolean previewEnabled = false;
    
    protected abstract void setPictureSize(int w, int h);
    
    public static Camera getInstance() {
            if (instance != null)
                    return instance;

                // For levels 1 to 4 this placeholder stays as the class name, so Class.forName
                // fails, the error is logged and null is returned. Because instance stays null,
                // each later call tries again.
                String className = "no implementation class for given SDK";
            switch (android.os.Build.VERSION.SDK_INT)
            {
                case android.os.Build.VERSION_CODES.BASE_1_1:
                case android.os.Build.VERSION_CODES.BASE:
                case android.os.Build.VERSION_CODES.CUPCAKE:
                case android.os.Build.VERSION_CODES.DONUT:
                    break;
                // Levels 5 and 6 map to CameraImplSdk5, level 7 to CameraImplSdk7, and any higher
                // level to CameraImplSdk8.
                case android.os.Build.VERSION_CODES.ECLAIR:
                case android.os.Build.VERSION_CODES.ECLAIR_0_1:
                        className = "com.opera.core.camera.CameraImplSdk5";
                        break;
                case android.os.Build.VERSION_CODES.ECLAIR_MR1:
                        className = "com.opera.core.camera.CameraImplSdk7";
                        break;
                default:
                    className = "com.opera.core.camera.CameraImplSdk8";
            }
            try {
                instance = Class.forName(className).asSubclass(Camera.class).newInstance();
            } catch (Exception e) {
                Log.e("DAPI.camera.Camera", "Cannot instantiate camera: " + className);
                e.printStackTrace();
                instance = null;
            }
            return instance;
    }      
    
    /**
     * Does nothing unless reset found preview running. The restart runs on the core handler, not
     * on the caller's thread.
     */
    public final void scheduleEnablePreview() {
            if (previewEnabled) {
                    CoreEntries.getHandler().post(new Runnable() {
                            public void run() {
                                    enablePreview();
                            }
                    });                    
            }
    }
    
    public abstract int getDisplayRotation();
    public abstract boolean isPreviewEnabled();
    public abstract byte[] getPreviewData();
    public abstract void startPreview();
    public abstract Size getPreviewSize();
    public abstract List getSupportedPictureSizes();
    public abstract List getSupportedPreviewSizes();    
    public abstract void disablePreview();
    public abstract void enablePreview();    
        
    private void cancelReleaseTimer() {                
            if (this.releaseTimer != null) {
                this.releaseTimer.cancel();
                this.releaseTimer = null;
            }                
    }
        
    /**
     * The order matters: the flag must be read before disablePreview stops preview. closeCamera
     * then releases the hardware whatever the use count is.
     */
    public final void reset() {            
            previewEnabled = isPreviewEnabled();                        
            disablePreview();
            closeCamera();                
    }
    
    /**
     * When the camera is open, the new surface (or none, for null) is applied at once; otherwise
     * openCamera applies it the next time the camera is opened.
     */
    public final synchronized void setPreviewSurface(final PreviewSurface pSurface) {            
        previewSurface = pSurface;            
        if (hardwareCamera != null) {
            try {                    
                hardwareCamera.setPreviewDisplay(previewSurface != null ? pSurface.getHolder() : null);
            } catch (IOException e) {
                Log.e("DAPI.camera.Camera", "Can't set preview display!");
                e.printStackTrace();
            }
        }                
    }

    public final Lock getHardwareLock() {
        return hardwareLock;
    }
              
    /**
     * Returns null, without changing the count, when the platform refuses to open the camera. Each
     * successful call cancels any pending delayed close and must be matched by one releaseCamera.
     */
    public final synchronized android.hardware.Camera openCamera() {
                    if (hardwareCamera == null) {                            
                            if (hardwareLock == null) {
                                    hardwareLock = new ReentrantLock();
                            }                            
                            try {
                                    hardwareCamera = android.hardware.Camera.open();                                    
                            } catch(RuntimeException e) {                                    
                                    return null;
                            }
                            if (previewSurface != null) {
                                    try {
                                            hardwareCamera.setPreviewDisplay(previewSurface.getHolder());                                    
                                    } catch (IOException e) {
                                            Log.e("DAPI.camera.Camera", "Can't set preview display!");
                                            e.printStackTrace();
                                    }
                            } 
                    }
                    cancelReleaseTimer();
                    ++usageCount;
                    // The error callback is set on every call, so a camera opened again after
                    // onError closed it is registered too.
                    hardwareCamera.setErrorCallback(this);
                    return hardwareCamera;
    }
    
    public final synchronized void releaseCamera() {
                    --usageCount;
                    // Extra releases are logged and the count is clamped at zero instead of going
                    // negative.
                    if (usageCount < 0) {
                            Log.d("DAPI.camera.Camera", "Realeasing camera too many times!");
                            usageCount = 0;
                    }

                    // close the hardware camera after a delay once nobody uses it
                    if (usageCount == 0 && hardwareCamera != null) {
                            // The timer is reused while it exists; openCamera and closeCamera
                            // cancel it and drop it.
                            if (this.releaseTimer == null) {
                                    this.releaseTimer = new Timer();     
                            } 
                            // Delay of 10000 ms, which is ten seconds.
                            releaseTimer.schedule(new CameraTimerTask(this), 10000L);                            
                    }                    
    }
    
    /**
     * Releases the hardware at once regardless of the count and clears both the count and any
     * pending timer, so earlier openCamera callers no longer count as users.
     */
    final synchronized void closeCamera() {            
            if (hardwareCamera != null) {                                                              
                    hardwareCamera.release();                    
                    hardwareCamera = null;
            }                   
            cancelReleaseTimer();
            usageCount = 0;
    }
    
    protected void finalize() throws Throwable {
        if (hardwareCamera != null) 
            hardwareCamera.release();
        super.finalize();
    }
    
    public synchronized void onError(int reason, android.hardware.Camera camera) {
        // Only a dead camera service is handled: the camera is closed so that the next openCamera
        // opens a new one. Other error codes are ignored.
        if (reason == android.hardware.Camera.CAMERA_ERROR_SERVER_DIED) {
                Log.d("DAPI.camera.Camera", "Trying to reinstantiate hardware camera after camera service crash...");
                if (hardwareCamera != null) {                            
                        closeCamera();
                }                
        }
    }
    
}
