/*
 * Chooses preview and picture sizes against the screen, configures the hardware camera, and passes
 * preview frames from the camera callback thread to readers. enablePreview opens the camera and
 * starts preview at the best preview size. Each frame is stored under the shared hardware lock and
 * Manager is notified, and getPreviewData copies the latest frame out under the same lock.
 * disablePreview undoes this and releases its use of the camera. Supported sizes are read once, by
 * briefly opening the camera, and then cached.
 */
package com.opera.core.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera.Size;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.opera.bream.Bream;
import com.opera.common.CommonUtils;
import com.opera.common.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CameraImplSdk5 extends Camera {
        
    /**
     * Cached on first request; also the list that chooseBestPreviewSize searches.
     */
    private List previewSizes = null;
    /**
     * Holds two entries once computed: the size closest to the screen, then the largest allowed
     * size.
     */
    private List pictureSizes = null;
    /**
     * Chosen once and reused for the life of this object.
     */
    private Size chosenPreviewSize;    
    /**
     * True from enablePreview until disablePreview. This flag, not previewEnabled, is what
     * isPreviewEnabled reports.
     */
    private boolean previewing;
    /**
     * Last frame handed to a reader; it is returned again whenever the lock cannot be taken in
     * time.
     */
    protected byte[] frameData;
    /**
     * Latest frame written by onPreviewFrame under the hardware lock.
     */
    protected byte[] frameBuffer;
    
    /**
     * A zero in either dimension of a pair leaves that pair's settings unchanged, so picture and
     * preview settings can be applied in separate calls.
     */
    private void applyParameters(int pictureW, int pictureH, int previewW, int previewH){     
         if (hardwareCamera == null) {
                 Log.e("DAPI.camera.CameraImplSdk5", "Cannot set parameters when hardware camera is not opened yet!");
                 return;
         }
         android.hardware.Camera.Parameters params = hardwareCamera.getParameters();
         if (params == null) {
                 Log.e("DAPI.camera.CameraImplSdk5", "Can't get camera parameters!");
                 return;
         }                                                                     
         if (pictureW != 0 && pictureH != 0) {
                 params.setPictureSize(pictureW, pictureH);                
                 params.setPictureFormat(ImageFormat.JPEG);                
                 params.setJpegQuality(95);                
         }
         if (previewW != 0 && previewH != 0) {
                 List frameRates = params.getSupportedPreviewFrameRates();
                 if (frameRates == null) {
                     // set default
                     params.setPreviewFrameRate( 10 );
                 } else if (frameRates.contains(new Integer(10))) {
                 // found exactly the requested preview framerate, use it
                 params.setPreviewFrameRate( 10 );
                 } else {
                     // try to find nearest available frame rate
                     Iterator i = frameRates.iterator();
                     // Starting from 0 means a rate wins only if it is less than 10 away from 10.
                     // Example: rates {15, 30} give 15 (distance 5). With {20} or {30}, each rate
                     // ties with or loses to the starting 0, so bestMatch stays 0 and the code
                     // below sets 10 anyway.
                     Integer bestMatch = new Integer(0);
                     while (i.hasNext()) {
                         Integer rate = (Integer) i.next();
                         // pick the one closest to the requested frame rate
                         if (Math.abs(rate.intValue() - 10) < Math.abs(bestMatch.intValue() - 10))
                             bestMatch = rate;
                     }

                     if (bestMatch.intValue() != 0) {
                         params.setPreviewFrameRate( bestMatch.intValue() );
                     }
                     else {
                         Log.d("DAPI.camera.CameraImplSdk5", String.format("Could not find suitable preview frame rate, %d requested",
                                 Integer.valueOf(10)));
                         // just set at least something, log
                         params.setPreviewFrameRate( 10 );
                     }
                }
                
                params.setPreviewSize(previewW, previewH);
         }
         
         // Multiplication happens before the modulus: display rotation 0 gives 450 % 360 = 90, 1
         // gives 0, 2 gives 270 and 3 gives 180.
         int phoneRotation = (5 - getDisplayRotation()) * 90  % 360;
         params.setRotation(phoneRotation);
         Log.d("DAPI.camera.CameraImplSdk5", "rotation set to: " + phoneRotation);
         
         // None of the changes above reach the hardware until this single setParameters call.
         hardwareCamera.setParameters(params);                  
    }
    
    /**
     * Returns null when the supported list is empty and no size was chosen before.
     */
    private android.hardware.Camera.Size chooseBestPreviewSize() {
            if (chosenPreviewSize != null)
        {
            return chosenPreviewSize;
        }           
        else if (getSupportedPreviewSizes().size() > 0)
        {
            // The getSupportedPreviewSizes call in the condition above also fills previewSizes,
            // which the loop below reads.
            DisplayMetrics dm = new DisplayMetrics();
            Bream.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            
            Size bestMatch = null;
                       
            for (Object o: this.previewSizes) {
                    Size s = (Size)o;                    
                    // A size exactly half the screen in both dimensions wins at once; on a 480x800
                    // screen that is 240x400.
                    if (s.width * 2 == dm.widthPixels && s.height * 2 == dm.heightPixels) {                        
                        chosenPreviewSize = s;
                        return chosenPreviewSize;
                    }                
                    else if (bestMatch == null) {                
                        // this 'if' makes sure that bestMatch is always a Size object, no matter what
                        bestMatch = s;
                    } 
                    else {
                        // Otherwise the size whose area is closest to a quarter of the screen area
                        // wins, with ties keeping the earlier size. On 480x800 the target is
                        // 96000, so 352x288 (101376, off by 5376) beats 320x240 (76800, off by
                        // 19200).
                        final int bestDeltaSize = Math.abs( (dm.widthPixels * dm.heightPixels) / 4 - bestMatch.width * bestMatch.height ); 
                        final int currentDeltaSize = Math.abs( (dm.widthPixels * dm.heightPixels) / 4 - s.width * s.height ); 
                        if ( currentDeltaSize < bestDeltaSize ) {
                            bestMatch = s;
                        }                    
                    }
            }
            chosenPreviewSize = bestMatch;
        }        
        return chosenPreviewSize;
    }
    
    public int getDisplayRotation(){
       return ((WindowManager) CommonUtils.getActivity().getSystemService(Context.WINDOW_SERVICE)).
       getDefaultDisplay().
       getOrientation();                                                                                                                                                                                                                        
    }

    /**
     * Only the picture settings change; the preview pair is passed as 0,0.
     */
    protected final void setPictureSize(int w, int h) {
            applyParameters(w, h, 0, 0);                                     
    }
    
    /**
     * Handles three cases: a running preview is stopped and its camera use released; a pending
     * restart left by reset is cancelled; otherwise the call is only logged.
     */
    public final synchronized void disablePreview() {
            if (previewing) {                
                // Cleared before the null check, so a call that throws still leaves preview marked
                // off.
                previewing = false;
                if (hardwareCamera == null) {                      
                    throw new IllegalStateException("camera is not initialized yet or was already released");                      
                } else {
                        hardwareCamera.stopPreview();
                        clearPreviewCallback();
                        frameBuffer = null;
                        frameData = null;
                        // Balances the openCamera call in enablePreview.
                        releaseCamera();
                }                
           } else if (previewEnabled) {
                   previewEnabled = false;   
           } else {
                   Log.d("DAPI.camera.CameraImplSdk5", "disablePreview: Preview already disabled, call ignored.");
               }
    }

    public final synchronized void enablePreview() {
            if (previewing) {
               Log.d("DAPI.camera.CameraImplSdk5", "eneablePreview: Preview already enabled, call ignored.");
             } else {                     
                 // This call fulfils any pending restart, so a later scheduleEnablePreview does
                 // not start another one.
                 previewEnabled = false;
                 openCamera();                
                 // WARNING: INTERNAL STATE CHANGE AFTER CALL TO openCamera!
                 previewing = true;
                 // startPreview returns early unless previewing is true, which is why the flag is
                 // set first.
                 startPreview();                                  
            }
    }
    
    public byte[] getPreviewData()
    {
        // try to lock the mutex before reading the frame buffer.
        try {
            // Waits up to 100 ms; if the lock is not obtained, the previous frameData is returned
            // instead of the newest frame.
            if (getHardwareLock().tryLock(100, TimeUnit.MILLISECONDS)) {
                try {
                    // take the latest frame, if it is available
                    frameData = frameBuffer;
                } finally {
                    getHardwareLock().unlock();
                }
            }
        } catch (InterruptedException e) {
            // interrupted: fall back to the last frame taken
        }
        // Read once, as disablePreview may clear it on another thread.
        byte[] data = frameData;
        // Thrown before the first frame arrives, and after disablePreview has cleared both
        // buffers.
        if (data == null) {                            
            throw new IllegalStateException("No preview data ready yet!");
        }
        return data;
    }
    
    /**
     * Returns null while the camera is closed, even if a size was chosen earlier.
     */
    public final Size getPreviewSize() {            
            if (this.hardwareCamera == null) {
                    return null;
            }                
            return chooseBestPreviewSize();                
    }
    
    public final List getSupportedPictureSizes() {                                                
            if (pictureSizes == null) {
                    // The camera is opened only for this query and closed again with closeCamera,
                    // which also sets the use count to zero.
                    openCamera();
                    List<Size> sizes = hardwareCamera.getParameters().getSupportedPictureSizes();
                    // An empty list closes the camera and returns null without caching, so the
                    // next call queries again.
                    if (sizes.size() <= 0) {
                        Log.e("DAPI.camera.CameraImplSdk5", "getSupportedPictureSizes returned an empty list");
                        closeCamera();
                        return null;
                    } else {
                        Size bestMatch = sizes.get(0);
                        Size bestPreviewMatch = sizes.get(0);
                        
                        DisplayMetrics dm = new DisplayMetrics();
                        Bream.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
                        Iterator i = sizes.iterator();
                        
                        while (i.hasNext()) {
                                final Size currentSize = (Size)i.next();

                                // On models whose name contains "desire hd", the largest size is
                                // capped at 6371328 pixels. If the current best is already over
                                // the cap, the next size replaces it unconditionally.
                                if (Build.MODEL.toLowerCase().contains("desire hd")) {
                                    // maximum pixel count used on Desire HD devices
                                    if (bestPreviewMatch.width * bestPreviewMatch.height > 6371328) 
                                        bestPreviewMatch = currentSize;
                                    else {
                                        if (currentSize.width * currentSize.height > (bestPreviewMatch.width * bestPreviewMatch.height) &&
                                                currentSize.width * currentSize.height <= 6371328 )
                                            bestPreviewMatch = currentSize;
                                    }
                                } else {
                                    // On other models the largest area wins, with the first size
                                    // seen kept on ties.
                                    if (currentSize.width * currentSize.height > (bestPreviewMatch.width * bestPreviewMatch.height) ) 
                                        bestPreviewMatch = currentSize;
                                }
                                
                                // A size whose width equals the screen height and whose height
                                // equals the screen width counts as an exact match, e.g. 800x480
                                // on a 480x800 screen. Its area difference is 0, so no later size
                                // can beat it in the delta test.
                                if (currentSize.width == dm.heightPixels
                                                && currentSize.height == dm.widthPixels)
                                {
                                        bestMatch = currentSize;
                                        continue;
                                }
                                
                                // Square sizes are skipped for the screen match, though they can
                                // still become the largest size.
                                if (currentSize.width == currentSize.height)
                                        continue;                        
                                // Otherwise the size whose area is closest to the full screen area
                                // wins.
                                int bestDeltaSize = Math.abs(dm.widthPixels * dm.heightPixels - bestMatch.width * bestMatch.height);
                                int currentDeltaSize = Math.abs(dm.widthPixels * dm.heightPixels - currentSize.width * currentSize.height);
                                if (currentDeltaSize < bestDeltaSize)
                                        bestMatch = currentSize;                               
                        }

                        
                        // Index 0 holds the screen match and index 1 the largest size.
                        pictureSizes = new ArrayList(2);                                                
                        pictureSizes.add(bestMatch);                        
                        pictureSizes.add(bestPreviewMatch);                        
                        closeCamera();       
                }                
            }
            return pictureSizes;
    }
    
    public final List getSupportedPreviewSizes() {            
            if (previewSizes == null) {
                    // Released, not closed: a preview that is starting holds the camera open.
                    openCamera();                    
                        previewSizes = hardwareCamera.getParameters()
                                        .getSupportedPreviewSizes(); 
                    releaseCamera();
                }
                return previewSizes;
        }
    
    public final boolean isPreviewEnabled() {          
            return previewing;
    }
    
    /**
     * Does nothing unless enablePreview has set previewing. Needs the camera open and a non-empty
     * preview size list, since the chosen size's fields are read.
     */
    public synchronized final void startPreview() {
            if (!previewing) {                
                return;
            }

             Size s = chooseBestPreviewSize();
             int w = s.width;
             int h = s.height;
             if (w == 0)
                 w = chooseBestPreviewSize().width;
             if (h == 0)
                 h = chooseBestPreviewSize().height;             
             // Picture settings stay as they were; only the preview rate, preview size and
             // rotation are set.
             applyParameters(0, 0, w, h);
             registerPreviewCallback();
             hardwareCamera.startPreview();
    }
    
    public void onPreviewFrame(byte[] data, android.hardware.Camera camera)
    {
        // tryLock does not wait: a frame that arrives while a reader holds the lock is dropped
        // rather than blocking the camera thread. Needs the lock that openCamera creates.
        if (data != null && getHardwareLock().tryLock()) {
            try {
                frameBuffer = data;
                // Manager is notified while the lock is still held.
                Manager.getInstance().onPreviewCallback();
            } finally {
                getHardwareLock().unlock();
            }
        }
    }
    
    /**
     * Both this method and clearPreviewCallback need hardwareCamera to be open.
     */
    protected void registerPreviewCallback() {
            hardwareCamera.setPreviewCallback(this);
    }
    
    protected void clearPreviewCallback() {
            hardwareCamera.setPreviewCallback(null);
    }
}
