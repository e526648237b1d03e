/*
 * Holds process-wide Android state and helpers for native code. init records the activity, the
 * application info and the APK path in static fields and builds the ordered list of system font
 * files; the getters, loadLib and isSupportingMultitouch read that state afterwards, so init has
 * to run first. The display helpers query the default display's metrics on each call, and isTablet
 * combines the diagonal in millimetres with the shorter side in pixels. deleteFileR and
 * getFileTypeName are standalone file helpers.
 */
package com.opera.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import com.opera.Opera;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Runs some utility code
 */
public class CommonUtils {

    /**
     * Set by init and read by loadLib; null until init has succeeded.
     */
    static private ApplicationInfo applicationInfo = null;
    static private String apkPath = null;
    static private Activity activity = null;
    /**
     * Font files in the order init builds; null before init.
     */
    static private Collection fontFiles = null;

    /**
     * Deletes depth first: a directory's children go before the directory itself, because a
     * non-empty directory cannot be removed. The first failure throws, so files already deleted
     * stay gone and the rest stay in place.
     */
    public static void deleteFileR(File path) throws OperaException {
        if (path.isDirectory()) {
            File[] files = path.listFiles();
            if (files == null) {
                throw new OperaException("Error listing " + path);
            }
            for (File file : files) {
                deleteFileR(file);
            }
        }

        if (!path.delete()) {
            throw new OperaException("Unable to delete " + path);
        }
    }

    static public Activity getActivity() {
        return activity;
    }

    static public String getApkPath() {
        return apkPath;
    }

    public static ApplicationInfo getApplicationInfo() {
        return applicationInfo;
    }

    static public int getDisplayHeight(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * Diagonal in millimetres, from the width and height in inches (pixels divided by dots per
     * inch). Example: 480x800 pixels at 240 dpi gives 2 x 3.33 inches, a 3.89
     * inch diagonal, returned as 98.
     */
    static public int getDisplayMMSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        // Width uses xdpi and height uses ydpi, so screens whose horizontal and vertical densities
        // differ are still measured correctly.
        float widthInches = metrics.widthPixels / metrics.xdpi;
        float heightInches = metrics.heightPixels / metrics.ydpi;
        double inchSize = Math.sqrt(widthInches * widthInches + heightInches * heightInches);
        return (int) (inchSize * 25.4);
    }

    static public int getDisplayWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * Returns null when the platform has no mapping for the extension. Example: "clip.mp4" gives
     * pos 5 and looks up "mp4"; "notes." looks up an empty extension.
     */
    static public String getFileTypeName(String filename) {
        String mimeType = null;
        MimeTypeMap reg = MimeTypeMap.getSingleton();
        if (reg != null) {
            // Without a dot the whole name is looked up as the extension
            int pos = filename.lastIndexOf('.') + 1;
            if (pos <= filename.length()) {
                mimeType = reg.getMimeTypeFromExtension(filename.substring(pos));
            }
        }
        return mimeType;
    }

    static public Collection getFontFiles() {
        return fontFiles;
    }

    /**
     * activity is assigned before the package lookup, so it stays set even if that lookup throws.
     * A failed lookup is wrapped in the checked exception, and the font list is then not built.
     */
    public static void init(Opera opera) throws OperaException {
        activity = opera;
        try {
            applicationInfo = opera.getPackageManager().getApplicationInfo(
                    opera.getPackageName(), 0);
            apkPath = opera.getApplication().getPackageResourcePath();
        } catch (PackageManager.NameNotFoundException exc) {
            throw new OperaException(exc);
        }

        // Scan the fonts directory and build a list of font files
        File[] files = new File("/system/fonts/").listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    return pathname.isFile();
                }
            });

        // listFiles returns null when the directory cannot be read; this is reported as an
        // exception rather than leaving fontFiles null.
        if (files == null) {
            throw new OperaException("Error listing /system/fonts/");
        }

        // DroidSans fonts come first, with DroidSansFallback.ttf last among them,
        // followed by all other fonts
        ArrayList sortedList = new ArrayList();
        ArrayList extraList = new ArrayList();
        File lastFile = null;
        // Example: DroidSans.ttf, Clock.ttf, DroidSansFallback.ttf and DroidSans-Bold.ttf come out
        // as DroidSans.ttf, DroidSans-Bold.ttf, DroidSansFallback.ttf, Clock.ttf. Each group keeps
        // the order that listFiles returned.
        for (File file : files) {
            String name = file.getName();
            if (name.startsWith("DroidSans")) {
                if (name.equals("DroidSansFallback.ttf"))
                    lastFile = file;
                else
                    sortedList.add(file);
            } else
                extraList.add(file);
        }
        if (lastFile != null)
            sortedList.add(lastFile);
        sortedList.addAll(extraList);

        fontFiles = sortedList;
    }

    /**
     * One hard-coded device model always returns true, and anything below ECLAIR returns false.
     * Otherwise the package manager is asked for the multitouch feature through the activity set
     * by init.
     */
    static public boolean isSupportingMultitouch() {
        if ("HTC Legend".equals(android.os.Build.MODEL))
            return true;
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR)
            return false;
        return IsSupportingMultitouchAPI5.value(activity);
    }

    /**
     * Both conditions must hold. Example: a 1024x600 panel with a 177 mm diagonal is a tablet,
     * while 800x480 at 98 mm fails both tests.
     */
    static public boolean isTablet(Context context) {
        int displaySize = getDisplayMMSize(context);
        int width = getDisplayWidth(context);
        int height = getDisplayHeight(context);
        // 127 mm is a five inch diagonal
        return (displaySize >= 127
                && Math.min(width, height) >= 600);
    }

    /**
     * Loads a native library by absolute path from the app's data directory, so init must already
     * have set applicationInfo. System.load throws UnsatisfiedLinkError if the file is missing or
     * cannot be loaded.
     */
    public static void loadLib(String name) {
        File f = new File(applicationInfo.dataDir, name);
        System.load(f.getPath());
    }
}
