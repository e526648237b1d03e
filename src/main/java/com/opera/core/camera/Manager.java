/*
 * Drives the camera work that native code asks for: it reports the supported picture and preview
 * sizes, captures still images to files, starts and stops the preview and forwards preview frames.
 * getInstance builds the single instance and keeps it only if the camera can be opened to read the
 * sizes. captureImage prepares the target file, marks the manager busy and sets a PictureTaker as
 * a one-shot preview callback. The PictureTaker finishes through callNativeListener, which clears
 * busy and reports a status to the native listener. onPause and onResume tie this to the activity
 * lifecycle.
 */
package com.opera.core.camera;

import android.hardware.Camera.Size;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.DateFormat;

import com.opera.common.Log;
import com.opera.common.Status;
import com.opera.core.CoreEntries;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class Manager
{
    /**
     * Created lazily by getInstance and set back to null when initialization fails, so the next
     * call tries again.
     */
    private static Manager instance = null;

    /**
     * The capture in progress, if any; callNativeListener clears it, and onPause and stopPreview
     * abort it.
     */
    private PictureTaker pictureTaker;

    /**
     * Set while a capture runs, so captureImage and startPreview refuse with -4093; it is cleared
     * after the native listener has been called.
     */
    boolean busy;

    /**
     * Opens the camera only to read its sizes, hands them to native code and closes it again;
     * returns -1 if the camera can't be opened, else 0.
     */
    private synchronized int loadSupportedSizes()
    {
        if (Camera.getInstance().openCamera() == null)
        {
            return -1;
        }

        // Sorts sizes by ascending pixel count, e.g. 640x480 (307200) comes before 800x600
        // (480000).
        Comparator<Size> sizeComparator = new Comparator<Size>()
        {
            public int compare(Size size1, Size size2)
            {
                int area1 = size1.width * size1.height;
                int area2 = size2.width * size2.height;
                return area1 - area2;
            }
        };

        List<Size> imgSizes = Camera.getInstance().getSupportedPictureSizes();
        // A null or empty list leaves the native side without that set of sizes.
        if (!(imgSizes == null || imgSizes.isEmpty()))
        {
            Collections.sort(imgSizes, sizeComparator);
            setSupportedImageSizes(toSizeArray(imgSizes));
        }
        List<Size> prevSizes = Camera.getInstance().getSupportedPreviewSizes();
        if (!(prevSizes == null || prevSizes.isEmpty()))
        {
            Collections.sort(prevSizes, sizeComparator);
            setSupportedVideoSizes(toSizeArray(prevSizes));
        }

        Camera.getInstance().closeCamera();
        return 0;
    }

    /**
     * Returns 0 when it created an empty file and -4094 when the file already exists. It returns
     * -7 when the file can't be opened for writing, and -1 on too little space, a security error
     * or a failed close.
     */
    private static int prepareFile(String path, long fileSize)
    {
        File targetFile = new File(path);
        try
        {
            // Prepare the directories if they don't exist
            File dirs = targetFile.getParentFile();
            dirs.mkdirs();

            // Aquire the partition where the target file should reside:
            StatFs destPartitionStat = new StatFs(dirs.getCanonicalPath());
            // The block count is widened to long before the multiply, so large partitions don't
            // overflow int.
            if ((long) destPartitionStat.getAvailableBlocks() * destPartitionStat.getBlockSize() < fileSize)
            {
                Log.e("DAPI.camera.Manager", "checkFile : free space too low, aborting camera operation");
                return -1;
            }

        }
        catch (SecurityException se)
        {
            Log.e("DAPI.camera.Manager", "Security Exception caught while trying to create file: " + path);
            se.printStackTrace();
            return -1;
        }
        catch (IOException ex)
        {
            // An IOException only skips the free-space check; the file is still created below.
            Log.e("DAPI.camera.Manager", "checkFile : Can't get stats on given path");
            ex.printStackTrace();
        }

        int status = targetFile.exists() ? -4094 : -7;

        if (status == -7)
        {
            // We need to create the file now
            try
            {
                // Opening without append and closing at once leaves an empty file, which
                // deleteEmptyFile removes if the capture never writes to it.
                new FileOutputStream(path, false).close();
                status = 0;
            }
            catch (FileNotFoundException fnf)
            {
                status = -7;
            }
            catch (IOException e)
            {
                status = -1;
            }
        }
        return status;
    }

    /**
     * Absolute paths are used as given. Relative ones are joined to the external storage root and
     * defaultDir with no separator added, so "/DCIM/Camera/" plus "a.jpg" gives the storage root
     * followed by "/DCIM/Camera/a.jpg".
     */
    private static String resolvePath(String defaultDir, String path)
    {
        String finalPath;
        if(new File(path).isAbsolute())
        {
            finalPath = path;
        }
        else
        {
            try
            {
                finalPath = String.format("%s%s%s",
                        Environment.getExternalStorageDirectory().toString(),
                        defaultDir,
                        path);
            }
            catch(Exception e)
            {
                Log.e("DAPI.camera.Manager", "Caught exception while trying to get external storage dir, will try default path: '/sdcard'");
                e.printStackTrace();
                finalPath = String.format("/sdcard%s%s", defaultDir, path);
            }
        }
        return finalPath;
    }

    /**
     * Removes the file only when it has zero length, so a completed capture is kept while an
     * unused placeholder from prepareFile is not.
     */
    private static void deleteEmptyFile(String fileName)
    {
        File f = new File(fileName);
        try
        {
            if (f.exists() && f.length() == 0)
            {
                f.delete();
            }
        }
        catch (SecurityException se)
        {
            Log.e("DAPI.camera.Manager", "Error while cleaning up after previous error :$");
            se.printStackTrace();
        }
    }

    final native void callListener(long callback, long context, String fileName, int status);

    /**
     * Returns null when no Camera exists, or when loading the sizes fails or throws.
     */
    public static Manager getInstance()
    {
        if (instance == null)
        {
            if (Camera.getInstance() == null)
            {
                Log.e("DAPI.camera.Manager", "Could not initialize camera");
                return null;
            }

            try
            {
                instance = new Manager();
                if (Status.isError(instance.loadSupportedSizes()))
                {
                    Log.e("DAPI.camera.Manager", "Could not initialize camera manager");
                    instance = null;
                }
            }
            catch (Exception e)
            {
                instance = null;
                Log.e("DAPI.camera.Manager", "Exception occured while initializng camera manager: ");
                e.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * Aborting reports -1 to native code at once, before the camera is reset.
     */
    public static void onPause()
    {
        if (instance != null)
        {

            if (instance.pictureTaker != null)
            {
                instance.pictureTaker.abort();
            }

            Camera.getInstance().reset();
        }
    }
    
    public static void onResume()
    {
        if (instance != null)
        {
            Camera.getInstance().scheduleEnablePreview();
        }
    }

    /**
     * pictureTaker is cleared first, so a later onPause or stopPreview does not abort a capture
     * that has already been reported.
     */
    public void callNativeListener(final long callback, final long context, final String fileName, final int status, boolean doInit)
    {

        // Unless asked to call immediately, the native listener is called
        // with a short delay on the handler thread.

        deleteEmptyFile(fileName);
        pictureTaker = null;
        // With doInit false the listener runs 100 ms later on the handler thread. If doInit is
        // true or posting fails, it runs now on the calling thread. busy stays true until the
        // listener has run.
        if (doInit || !CoreEntries.getHandler().postDelayed(new Runnable()
        {

            public void run()
            {
                callListener(callback, context, fileName, status);
                busy = false;
            }
        }, 100))
        {
            Log.d("DAPI.camera.Manager", "Failed to postpone a call to native listener - calling immidiately!");
            callListener(callback, context, fileName, status);
            busy = false;
        }

    }

    /**
     * Returns 0 once the capture is under way, and the result arrives later through the native
     * listener. Non-zero returns come from the busy check, prepareFile, or a failed camera open or
     * setup.
     */
    public synchronized int captureImage(String fileName, long callback, long context, int width, int height, int animType)
    {
        if (busy)
        {
            Log.d("DAPI.camera.Manager", "captureImage : camera busy, returning ERR_NOT_AVAILABLE");
            return -4093;
        }

        // If no filename was specified, generate one using date/time stamp
        String targetFileName = fileName;
        if (fileName == null || fileName.equals(""))
        {
            Date today = new Date();
            // The millisecond part is not zero-padded, so 7 ms gives a name ending in "_7.jpg".
            long millis = today.getTime() % 1000;
            targetFileName = DateFormat.format("yyyyMMdd_hhmmss_", today).toString() + millis + ".jpg";
        }

        String finalPath = resolvePath("/DCIM/Camera/", targetFileName);

        // Estimate the file size and prepare destination directory
        int checkResult = prepareFile(finalPath, (long) width * height * 2L);
        // The file size estimate is two bytes per pixel with width widened to long first, e.g.
        // 1600x1200 requires 3,840,000 free bytes.
        if (Status.isError(checkResult))
        {
            Log.d("DAPI.camera.Manager", "captureImage : error from checkResult, aborting");
            return checkResult;
        }
        else
        {
            android.hardware.Camera camera = Camera.getInstance().openCamera();
            if (camera == null)
            {
                Log.d("DAPI.camera.Manager", "captureImage : error from getAndroidCamera, aborting");
                return -1;
            }

            pictureTaker = new PictureTaker(callback, context, finalPath);

            try
            {
                // busy is set before setup, so concurrent captureImage or startPreview calls are
                // refused. The one-shot callback starts the PictureTaker chain when the next
                // preview frame arrives.
                busy = true;
                Camera.getInstance().setPictureSize(width, height);
                camera.setOneShotPreviewCallback(pictureTaker);
                camera.startPreview();
                return 0;
            }
            catch (Exception ex)
            {
                // The cleanup removes the placeholder file, restarts the preview and releases the
                // camera.
                busy = false;
                Log.e("DAPI.camera.Manager", "Error while setting up camera for taking a picture");
                ex.printStackTrace();

                // Remove the empty file created by prepareFile
                deleteEmptyFile(finalPath);

                // Restart the preview and release the camera
                Camera.getInstance().startPreview();
                Camera.getInstance().releaseCamera();
            }
        }
        return -1;
    }

    /**
     * Return the current display rotation as reported by the camera
     * implementation.
     */
    public int getOrientation()
    {
        return Camera.getInstance().getDisplayRotation();
    }

    /**
     * Return the latest preview frame data as delivered by the camera. <br>
     * The width and height of the image is obtainable through
     * getPreviewSize. <br>
     * If no data is avaible when this is called, the function will throw.
     * 
     * @return byte array with the preview frame data
     */
    public byte[] getPreviewData()
    {
        return Camera.getInstance().getPreviewData();
    }

    /**
     * Return the dimensions of the preview frames returned
     * 
     * @return two-element int array with width being first elem and height - second
     */
    public int[] getPreviewSize()
    {
        int[] a = new int[2];

        Size s;
        // Both entries stay 0 when the camera reports no preview size.
        if ((s = Camera.getInstance().getPreviewSize()) != null)
        {
            a[0] = s.width;
            a[1] = s.height;
        }
        return a;
    }

    protected native void setSupportedImageSizes(int[] imageSizes);

    protected native void setSupportedVideoSizes(int[] videoSizes);

    protected native void previewCallback();

    /**
     * Called for each stored preview frame. An IllegalStateException from native code becomes
     * -4093 instead of propagating into the camera callback.
     */
    public int onPreviewCallback()
    {
        try
        {
            previewCallback();
        }
        catch (IllegalStateException ise)
        {
            return -4093;
        }
        return 0;
    }

    /**
     * Posts enablePreview to the handler thread and waits up to 10 s for it. The caller holds the
     * runnable's monitor from before posting until wait releases it, and run synchronizes on the
     * same object, so notifyAll can't fire before the wait starts. A timeout still returns 0; only
     * interruption gives -1.
     */
    public synchronized int startPreview()
    {
        if (busy)
        {
            return -4093;
        }
        
        Runnable enablePreviewRunnable = new Runnable()
        {
            public synchronized void run()
            {
                Camera.getInstance().enablePreview();
                notifyAll();
            }
        };

        synchronized (enablePreviewRunnable)
        {
            CoreEntries.getHandler().post(enablePreviewRunnable);
            
            try
            {
                enablePreviewRunnable.wait(10000);
            }
            catch(InterruptedException ie)
            {
                return -1;
            }
        }

        return 0;
    }

    /**
     * A pending capture is aborted first, which reports -1 to its native listener.
     */
    public synchronized void stopPreview()
    {
        if (pictureTaker != null)
        {
            pictureTaker.abort();
        }

        try
        {
            Camera.getInstance().disablePreview();
        }
        catch (IllegalStateException ise)
        {
            Log.e("DAPI.camera.Manager", "Error while trying to stop preview:");
            ise.printStackTrace();
        }
    }

    /**
     * Flattens the sizes into width, height pairs, e.g. [640x480, 800x600] becomes {640, 480, 800,
     * 600}.
     */
    private static int[] toSizeArray(List<Size> sizes)
    {
        int[] sizeArray = new int[2 * sizes.size()];

        int index = 0;
        for (Size s : sizes)
        {
            sizeArray[index++] = s.width;
            sizeArray[index++] = s.height;
        }
        return sizeArray;
    }

}
