/*
 * Holds the current OperaView and top View in static fields and prepares the native side before it
 * starts. init must run before the other native work: it loads the library and makes an "opera"
 * folder under the app data directory the working directory. It then exports several directories
 * as environment variables and finally calls appInit. The size and display getters read the view
 * stored by setView and give 0 or null until one is set. clean hands teardown to appDestroy.
 */
package com.opera.bream;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.opera.common.CommonUtils;
import com.opera.common.OperaException;
import com.opera.core.OperaPlayer;
import com.opera.plugins.OperaPluginManager;

import java.io.File;

public class Bream
{
    /**
     * Changed only by setView; every getter here checks it for null instead of failing.
     */
    private static OperaView view = null;
    private static View  topView = null;
    
    public static void clean()
    {
        BreamNative.appDestroy();
    }
    
    public static Activity getActivity()
    {
        return CommonUtils.getActivity();
    }
    
    public static Display getDefaultDisplay()
    {
        // The display comes from the WindowManager of the view's context, so getScreenWidth and
        // getScreenHeight return 0 before setView.
        return view == null? null : ((WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }
    
    public static int getHeight()
    {
        return view != null? view.getViewHeight() : 0;
    }
    
    public static OperaPluginManager getPluginManager()
    {
        return OperaPluginManager.getInstance(CommonUtils.getActivity());
    }
    
    public static int getScreenHeight()
    {
        Display defaultDisplay = getDefaultDisplay();
        return defaultDisplay != null? defaultDisplay.getHeight() : 0;
    }
    
    public static int getScreenWidth()
    {
        Display defaultDisplay = getDefaultDisplay();
        return defaultDisplay != null? defaultDisplay.getWidth() : 0;
    }
    
    public static View getTopView()
    {
        return topView;
    }
    
    public static OperaView getView()
    {
        return view;
    }
    
    public static int getWidth()
    {
        return view != null? view.getViewWidth() : 0;
    }
    
    public static void init() throws OperaException.Native
    {
        BreamNative.loadLibs();
        ApplicationInfo applicationInfo = CommonUtils.getApplicationInfo();
        // Working folder under the private data directory; its path becomes both the current
        // directory and OPERA_DIR.
        File file = new File(applicationInfo.dataDir, "opera");
        if(!file.exists())
        {
            file.mkdir();
        }
        String path = file.getPath();
        // Each native status goes to throwIfNativeError with the call's name, and the steps run in
        // this order, so every variable is in place before appInit at the end.
        OperaException.throwIfNativeError(BreamNative.chdir(path), "chdir()");
        OperaException.throwIfNativeError(BreamNative.setenv("OPERA_DIR", path, 1), "setenv()");
        OperaException.throwIfNativeError(BreamNative.setenv("OPERA_HOME", new File(applicationInfo.dataDir, ".opera").getPath(), 1), "setenv()");
        OperaException.throwIfNativeError(BreamNative.setenv("OPERA_LIB_DIR", new File(applicationInfo.dataDir, "lib/").getPath(), 1), "setenv()");
        File externalStorage = Environment.getExternalStorageDirectory();
        OperaException.throwIfNativeError(BreamNative.setenv("ANDROID_EXT_STORAGE_DIR", externalStorage.getAbsolutePath(), 1), "setenv()");
        File downloads = new File(externalStorage, "Download");
        // Download is created under external storage, while the beta download path points at a
        // folder inside the private working folder.
        downloads.mkdirs();
        OperaException.throwIfNativeError(BreamNative.setenv("ANDROID_DOWNLOADS_DIR", downloads.getAbsolutePath(), 1), "setenv()");
        OperaException.throwIfNativeError(BreamNative.setenv("ANDROID_BETA_DOWNLOADS_DIR", new File(file, "download").getAbsolutePath(), 1), "setenv()");
        // false is the isLowMemDevice argument declared in BreamNative.
        OperaException.throwIfNativeError(BreamNative.appInit(false), "appInit()");
    }
    
    public static void setTopView(View pTopView)
    {
        topView = pTopView;
    }
    
    public static void setView(OperaView pView)
    {
        view = pView;
        // The same view also becomes OperaPlayer's message handler, so the two stay in step.
        OperaPlayer.getInstance().setMessageHandler(pView);
    }
}
