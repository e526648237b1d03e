package com.opera.stubs;

import android.graphics.Bitmap;
import android.graphics.Region;
import android.view.SurfaceHolder;

import com.opera.bream.Bream;
import com.opera.bream.BreamNative;

import java.io.File;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for BreamNative's natives in lib/libbream.so (the engine, a renderer this repo does
 * not have): status calls answer success, the run loop blocks until breamThreadStop, and every
 * call the engine is told goes into Engine's record.
 */
@Implements(BreamNative.class)
public class ShadowBreamNative {
    @Implementation protected static boolean addAsset(String path, long offset, long size) { Engine.tell("addAsset", path, offset, size); return true; }
    @Implementation protected static void appDestroy() { Engine.tell("appDestroy"); }
    @Implementation protected static int appInit(boolean isLowMemDevice) { Engine.tell("appInit", isLowMemDevice); return Engine.status("appInit"); }
    @Implementation protected static int breamAddFont(String resName) { return 0; }
    @Implementation protected static boolean breamLoad(String localePath, String options) { Engine.loaded = true; return true; }
    @Implementation protected static int breamMdeInit() { return Engine.status("breamMdeInit"); }
    @Implementation protected static void breamThreadDestroy() { Engine.tell("breamThreadDestroy"); }
    @Implementation protected static int breamThreadInit(int width, int height, int screenWidth, int screenHeight) { return Engine.status("breamThreadInit"); }

    @Implementation protected static void breamThreadRun() {
        try {
            Engine.breamStop.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Implementation protected static void breamThreadStop() { Engine.tell("breamThreadStop"); Engine.breamStop.countDown(); }
    @Implementation protected static int chdir(String path) { Engine.tell("chdir", path); return Engine.status("chdir"); }
    @Implementation protected static void commitPrefs() { Engine.tell("commitPrefs"); }
    @Implementation protected static int displayThreadInit() { return Engine.status("displayThreadInit"); }
    @Implementation protected static long getActiveBreamGogiWindow() { return 1; }
    @Implementation protected static int getActiveGogiPaintNodeBreamZoom() { return 100; }
    @Implementation protected static int getActiveGogiPaintNodeGogiZoom() { return 100; }
    @Implementation protected static long getActiveGogiWindow() { return 1; }
    @Implementation protected static Region getPluginVisibleArea() { return new Region(0, 0, Bream.getWidth(), Bream.getHeight()); }
    @Implementation protected static int gogiAddFont(String path) { return 0; }
    @Implementation protected static int gogiInit() { return Engine.status("gogiInit"); }
    @Implementation protected static int gogiShutdown() { Engine.tell("gogiShutdown"); return 0; }
    @Implementation protected static void gogiThreadDestroy() { Engine.tell("gogiThreadDestroy"); }
    @Implementation protected static int gogiThreadInit() { return Engine.status("gogiThreadInit"); }
    @Implementation protected static boolean handleKeyEvent(int aAction, int aKeyCode, int aUnicodeChar, int mMetaState) { Engine.tell("handleKeyEvent", aAction, aKeyCode, aUnicodeChar); return true; }

    @Implementation protected static void handlePendingGogiMessages() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Implementation protected static void handlePinchZoomEvent(int pPivotX, int pPivotY, int pPosX, int pPosY, int pScale) { Engine.tell("handlePinchZoomEvent", pPivotX, pPivotY, pPosX, pPosY, pScale); }
    @Implementation protected static boolean handlePointerEvent(int aAction, int aId, int aX, int aY, int aPressure, int aSize) { Engine.tell("handlePointerEvent", aAction, aId, aX, aY, aPressure, aSize); return true; }
    @Implementation protected static void hide() { Engine.tell("hide"); }
    @Implementation protected static boolean isBreamRunning() { return Engine.loaded; }
    @Implementation protected static boolean isGogiWindowVisible(long pWindow) { return true; }
    @Implementation protected static int lockBitmapPixels(Bitmap bitmap) { return 1; }
    @Implementation protected static void logD(String pMsg) { System.out.println("D " + pMsg); }
    @Implementation protected static void logD(String pTag, String pMsg) { System.out.println("D " + pTag + ": " + pMsg); }
    @Implementation protected static void mainSurfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) { Engine.tell("mainSurfaceChanged", w, h); }
    @Implementation protected static void mainSurfaceCreated(SurfaceHolder surfaceHolder) { Engine.tell("mainSurfaceCreated"); }
    @Implementation protected static void mainSurfaceDestroyed(SurfaceHolder surfaceHolder) { Engine.tell("mainSurfaceDestroyed"); }
    @Implementation protected static void navigationMovement(int deltaX, int deltaY, long time, int phase) { Engine.tell("navigationMovement", deltaX, deltaY); }
    @Implementation protected static int opCreateOpera(String apkPath, String datDir, String libDir, String browDownDir, String spDownDir, String appFilesDir) { return Engine.status("opCreateOpera"); }
    @Implementation protected static int opTerminateOpera() { Engine.tell("opTerminateOpera"); return 0; }
    @Implementation protected static void openUrl(String pURL) { Engine.tell("openUrl", pURL); }
    @Implementation protected static int paint(int flags) { return 1; }
    @Implementation protected static boolean resize(int newWidth, int newHeight) { Engine.tell("resize", newWidth, newHeight); return true; }
    @Implementation protected static void saveState() { Engine.tell("saveState"); }
    @Implementation protected static boolean setApkPath(String pPath) { Engine.tell("setApkPath", pPath); return new File(pPath).exists(); }
    @Implementation protected static int setenv(String key, String value, int overwrite) { Engine.tell("setenv", key, value); return Engine.status("setenv"); }
    @Implementation protected static void show() { Engine.tell("show"); }
    @Implementation protected static void textBoxFinished(int pId, boolean pAccept, boolean pValueChanged) { Engine.tell("textBoxFinished", pId, pAccept, pValueChanged); }
    @Implementation protected static void textBoxReturnKey(int pId) { Engine.tell("textBoxReturnKey", pId); }
    @Implementation protected static void textBoxUpdate(int textBoxPtr, String value, int start, int end) { Engine.tell("textBoxUpdate", textBoxPtr, value, start, end); }
    @Implementation protected static void virtualKeyboardChanged() { Engine.tell("virtualKeyboardChanged"); }
}
