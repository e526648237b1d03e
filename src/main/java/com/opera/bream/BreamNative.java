/*
 * Static bridge to the native library: native declarations that Bream and BreamThread call, plus
 * static Java helpers for the clipboard, intents, connectivity, locale, display metrics and the
 * on-screen text box. Most helpers reach Android through Bream.getView(), so they need setView to
 * have run first. The text box helpers hand their work to that view's UI thread through postUI,
 * and that work is dropped when no view is set. fullScreen remembers the last requested
 * full-screen state, and languageMappings is built once, on the first getSystemLanguage call.
 */
package com.opera.bream;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Region;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.ClipboardManager;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import com.opera.Opera;
import com.opera.common.CommonUtils;
import com.opera.common.Log;
import com.opera.plugins.GogiWindowPosition;
import com.opera.plugins.OperaPluginManager;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

public class BreamNative
{
    /**
     * Last state passed to setFullScreen; it is compared there, so repeating the same value posts
     * nothing.
     */
    public static boolean       fullScreen       = false;
    /**
     * Raw Vector of LanguageMapping entries, filled on the first getSystemLanguage call under the
     * class lock and kept afterwards.
     */
    private static Vector       languageMappings = null;
    
    public static native boolean addAsset(String path, long offset, long size);
    
    public static void autoComplete(String url, int phrase)
    {
        // Forwards straight to the NativeInput singleton on the calling thread, without posting to
        // the UI thread; getKeyboardHeight below works the same way.
        NativeInput.getInstance().autoComplete(url, phrase);
    }
    
    public static int availablePluginsStatus()
    {
        // Passes null as the context, unlike Bream.getPluginManager, which passes the activity.
        return OperaPluginManager.getInstance(null).availablePluginsStatus();
    }
    
    public static native void appDestroy();
    
    /**
     * Returns a status that Bream.init checks with throwIfNativeError.
     */
    public static native int appInit(boolean isLowMemDevice);
    
    public static native int breamAddFont(String resName);
    
    public static native boolean breamLoad(String localePath, String options);
    
    public static native int breamMdeInit();
    
    public static native void breamThreadDestroy();
    
    /**
     * BreamThread.execute passes the view size first and then the default display size, all taken
     * from Bream, so all four are 0 if no view is set yet.
     */
    public static native int breamThreadInit(int width, int height, int screenWidth, int screenHeight);
    
    public static native void breamThreadRun();
    
    public static native void breamThreadStop();
    
    public static native boolean canUseGPU(String pGPUDevice);
    
    public static native boolean canUseNativeSurfaceAPI();
    
    /**
     * chdir and setenv return status codes; Bream.init checks each one and always passes 1 as
     * setenv's third argument.
     */
    public static native int chdir(String path);
    
    public static String clipboardGetData()
    {
        // When the clipboard holds no text, getText gives null; that null is logged and then
        // returned as an empty string, so callers never receive null.
        CharSequence clipText = ((ClipboardManager) Bream.getView().getContext().getSystemService(Context.CLIPBOARD_SERVICE)).getText();
        String text = clipText == null? null : clipText.toString();
        Log.d("BreamNative", "clipboard: get " + text);
        if(text == null)
        {
            text = "";
        }
        return text;
    }
    
    public static boolean clipboardHasData()
    {
        boolean hasText = ((ClipboardManager) Bream.getView().getContext().getSystemService(Context.CLIPBOARD_SERVICE)).hasText();
        Log.d("BreamNative", "clipboard: has text" + hasText);
        return hasText;
    }
    
    public static void clipboardPutData(String text)
    {
        ClipboardManager clipboardManager = (ClipboardManager) Bream.getView().getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // null is stored as an empty string instead of being passed to setText.
        if(text == null)
        {
            text = "";
        }
        Log.d("BreamNative", "clipboard: put " + text);
        clipboardManager.setText(text);
    }
    
    public static native void commitPrefs();
    
    public static native void connectScope(String logServerUrl, int logServerPort);
    
    public static boolean deviceSupportsJIT()
    {
        return !Build.MANUFACTURER.equals("yh");
    }
    
    public static native int displayThreadInit();
    
    public static void downloadFinished(final String pDownloadPath)
    {
        // The scan is set up on the view's UI thread; the path is final so the anonymous runnable
        // can capture it.
        Bream.getView().post(new Runnable()
        {
            @Override
            public final void run()
            {
                final OperaScannerConnectionClient conn = new OperaScannerConnectionClient();
                final MediaScannerConnection mediaScannerConnection = new MediaScannerConnection(Bream.getView().getContext(), conn);
                // The client gets the connection and the path before connect() is called, so both
                // are set before any connection callback can reach it.
                conn.setConnectionAndPath(mediaScannerConnection, pDownloadPath);
                mediaScannerConnection.connect();
            }
        });
    }
    
    public static native void enablePluginVisibleArea(final boolean pEnable);
    
    public static native long getActiveBreamGogiWindow();
    
    public static native int getActiveGogiPaintNodeBreamZoom();
    
    public static native int getActiveGogiPaintNodeGogiZoom();
    
    public static native int getActiveGogiPaintNodePosX();
    
    public static native int getActiveGogiPaintNodePosY();
    
    public static native long getActiveGogiWindow();
    
    public static GogiWindowPosition getActiveGogiWindowPosition()
    {
        // Six separate native reads, made in argument order, are combined into one position
        // object.
        return new GogiWindowPosition(getActiveGogiWindow(), getActiveBreamGogiWindow(), getActiveGogiPaintNodePosX(), getActiveGogiPaintNodePosY(),
            getActiveGogiPaintNodeBreamZoom(), getActiveGogiPaintNodeGogiZoom());
    }
    
    public static native int getApp();
    
    public static int getDisplayPPI()
    {
        // Derived from the logical density scale times the 160 baseline, not from the physical
        // xdpi: density 1.5 gives 240, 2.0 gives 320, and the cast drops any fraction, so 1.33
        // gives 212.
        DisplayMetrics dm = new DisplayMetrics();
        CommonUtils.getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        return (int) (dm.density * 160.f);
    }
    
    public static int getKeyboardHeight()
    {
        return NativeInput.getInstance().getKeyboardHeight();
    }
    
    public static native Region getPluginVisibleArea();
    
    public static String getSystemLanguage()
    {
        synchronized(BreamNative.class)
        {
            if(languageMappings == null)
            {
                // The loop below returns the first entry whose matches() accepts the locale, so
                // entries are tried in this order: the fr CA and pt BR entries come before the
                // plain fr and pt ones.
                languageMappings = new Vector();
                languageMappings.add(new LanguageMapping("be"));
                languageMappings.add(new LanguageMapping("cs"));
                languageMappings.add(new LanguageMapping("da"));
                languageMappings.add(new LanguageMapping("de"));
                languageMappings.add(new LanguageMapping("en", "GB", "en-GB"));
                languageMappings.add(new LanguageMapping("en", "US", "en-US"));
                languageMappings.add(new LanguageMapping("es", "es-ES"));
                languageMappings.add(new LanguageMapping("fr", "CA", "fr-CA"));
                languageMappings.add(new LanguageMapping("fr", "fr"));
                languageMappings.add(new LanguageMapping("hu"));
                languageMappings.add(new LanguageMapping("id"));
                languageMappings.add(new LanguageMapping("it"));
                languageMappings.add(new LanguageMapping("ja"));
                languageMappings.add(new LanguageMapping("ko"));
                languageMappings.add(new LanguageMapping("nb"));
                languageMappings.add(new LanguageMapping("nl"));
                languageMappings.add(new LanguageMapping("nn"));
                languageMappings.add(new LanguageMapping("pl"));
                languageMappings.add(new LanguageMapping("pt", "BR", "pt-BR"));
                languageMappings.add(new LanguageMapping("pt"));
                languageMappings.add(new LanguageMapping("ru"));
                languageMappings.add(new LanguageMapping("sv"));
                languageMappings.add(new LanguageMapping("uk"));
                languageMappings.add(new LanguageMapping("zh", "TW", "zh-tw"));
                languageMappings.add(new LanguageMapping("zh", "CN", "zh-cn"));
            }
        }
        // The default locale is read on every call, so a later locale change is seen, while the
        // table itself stays as first built.
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        Iterator iterator = languageMappings.iterator();
        while(iterator.hasNext())
        {
            LanguageMapping mapping = (LanguageMapping) iterator.next();
            if(mapping.matches(language, country))
            {
                return mapping.getMappedName();
            }
        }
        return "en-US";
    }
    
    public static int getTimezone()
    {
        TimeZone timeZone = TimeZone.getDefault();
        // Raw offset from UTC in milliseconds, without daylight saving: a zone at UTC+1 gives
        // 3600000, even in summer.
        return timeZone.getRawOffset();
    }
    
    public static native int gogiAddFont(String path);
    
    public static native int gogiInit();
    
    public static native int gogiShutdown();
    
    public static native void gogiThreadDestroy();
    
    public static native int gogiThreadHandleMessage();
    
    public static native int gogiThreadInit();
    
    public static native void gogiThreadSetState(int pState);
    
    public static native void gogiThreadStop();
    
    public static native boolean handleKeyEvent(int aAction, int aKeyCode, int aUnicodeChar, int mMetaState);
    
    public static native void handlePendingDisplayMessages();
    
    public static native void handlePendingGogiMessages();
    
    public static native void handlePinchZoomEvent(final int pPivotX, final int pPivotY, final int pPosX, final int pPosY, final int pScale);
    
    public static native boolean handlePointerEvent(int aAction, int aId, int aX, int aY, int aPressure, int aSize);
    
    public static void handleUiMessages(int pGogiWindow)
    {
        // With no view, the messages for this window are not handled here at all.
        final OperaView view = Bream.getView();
        if(view != null)
        {
            view.handleMessage(pGogiWindow);
        }
    }
    
    public static boolean handleUnknowProtocol(String url) throws URISyntaxException
    {
        return ProtocolsHandler.handleProtocol(url);
    }
    
    public static native void hide();
    
    public static native boolean is32bitIntegrationEnabled();
    
    public static native boolean isBreamRunning();
    
    public static boolean isExtStorageDirAvailable()
    {
        String extStorageState = Environment.getExternalStorageState();
        // True only for the exact state MEDIA_MOUNTED. A read-only mount counts as unavailable.
        return extStorageState.equals(Environment.MEDIA_MOUNTED);
    }
    
    public static native boolean isGogiWindowVisible(long pWindow);
    
    public static boolean isSupportingMultitouch()
    {
        return CommonUtils.isSupportingMultitouch();
    }
    
    public static boolean isTablet()
    {
        // Needs a view set through Bream.setView, because its context is used.
        return CommonUtils.isTablet(Bream.getView().getContext());
    }
    
    public static void loadLibs()
    {
        // System.load needs an absolute file path, here lib/libbream.so under the app data
        // directory; Bream.init calls this first so the native methods are bound before any other
        // call.
        System.load(new File(CommonUtils.getApplicationInfo().dataDir, "lib/libbream.so").getPath());
    }
    
    public static native int lockBitmapPixels(Bitmap bitmap);
    
    public static native void logD(final String pMsg);
    
    public static native void logD(final String pTag, final String pMsg);
    
    public static native void mainSurfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h);
    
    public static native void mainSurfaceCreated(SurfaceHolder surfaceHolder);
    
    public static native void mainSurfaceDestroyed(SurfaceHolder surfaceHolder);
    
    public static native void navigationMovement(int deltaX, int deltaY, long time, int phase);
    
    public static boolean networkIsAvailable()
    {
        ConnectivityManager connMngr = (ConnectivityManager) Bream.getView().getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Other network types are not considered.
        // A device without one of them (a Wi-Fi-only tablet) has no info for that type.
        NetworkInfo mobileInfo = connMngr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = connMngr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A type counts when isAvailable is true, which means a connection is possible, not that
        // one is up, so true here does not promise that traffic can flow.
        boolean isMobileDataConnAvail = mobileInfo != null && mobileInfo.isAvailable();
        boolean isWifiConnAvail = wifiInfo != null && wifiInfo.isAvailable();
        return isMobileDataConnAvail || isWifiConnAvail;
    }
    
    public static native int opCreateOpera(String apkPath, String datDir, String libDir, String browDownDir, String spDownDir, String appFilesDir);
    
    public static native int opTerminateOpera();
    
    public static void openDocument(String path, String mimeType)
    {
        Log.d("BreamNative", "openDocument in java: path: " + path + " mimetype: " + mimeType);
        String mime = CommonUtils.getFileTypeName(path);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // The data is a file: URI built from the path, and the chooser titled "Open file:" lets
        // the user pick the app that opens it.
        intent.setDataAndType(Uri.fromFile(new File(path)), mime);
        Bream.getView().getContext().startActivity(Intent.createChooser(intent, "Open file:"));
    }
    
    public static native int openGLInit();
    
    public static native void openUrl(String pURL);
    
    public static void openYoutube(String url)
    {
        try
        {
            // Takes the text after the first "v=", cut at the first '&' and then at the first '#':
            // "x?v=abc&t=5#top" becomes "abc&t=5#top", then "abc". A URL without "v=" starts
            // nothing.
            int loc = url.indexOf("v=");
            if(loc != -1)
            {
                url = url.substring(loc + 2);
                int ampLoc = url.indexOf('&');
                if(ampLoc != -1)
                {
                    url = url.substring(0, ampLoc);
                }
                int hashLoc = url.indexOf('#');
                if(hashLoc != -1)
                {
                    url = url.substring(0, hashLoc);
                }
                String youtubeUri = "vnd.youtube:" + url + "?vndapp=youtube_mobile&vndclient=mv-google&vndel=home";
                // Intent.getIntent parses the built URI string and may throw URISyntaxException,
                // which is only printed.
                Intent intent = Intent.getIntent(youtubeUri);
                Bream.getView().getContext().startActivity(Intent.createChooser(intent, "Open Video"));
            }
        }
        catch(URISyntaxException e)
        {
            e.printStackTrace();
        }
    }
    
    public static native int paint(int flags);
    
    public static native int paintOnSurface(Surface s);
    
    public static void postUI(Runnable runnable)
    {
        // The runnable runs later on the view's UI thread in the order it was posted; with no view
        // it is silently dropped, and every text box setter below goes through here.
        final OperaView view = Bream.getView();
        if(view != null)
        {
            view.post(runnable);
        }
    }
    
    public static native boolean reloadGPUObjects();
    
    public static void requestExit()
    {
        // The stop is posted to ThreadContainer's main handler, so breamThreadStop runs on that
        // handler's thread after work already queued there, not on the caller's thread.
        ThreadContainer.GetInstance().getMainHandler().post(new Runnable()
        {
            @Override
            public final void run()
            {
                BreamNative.breamThreadStop();
            }
        });
    }
    
    public static void requestMinimize()
    {
        // true moves the whole task to the back even when this activity is not the task root.
        CommonUtils.getActivity().moveTaskToBack(true);
    }
    
    public static void requestRedraw()
    {
        final OperaView view = Bream.getView();
        if(view != null)
        {
            view.requestPaint();
        }
    }
    
    public static native boolean resize(int newWidth, int newHeight);
    
    public static native void saveState();
    
    public static native boolean setApkPath(final String pPath);
    
    public static void setFullScreen(final boolean pIsFullScreen)
    {
        // Only a change is acted on: fullScreen is updated at once on the calling thread, while
        // the activity switch runs later on the UI thread, so a second call with the same value
        // before then posts nothing more.
        if(BreamNative.fullScreen != pIsFullScreen)
        {
            BreamNative.fullScreen = pIsFullScreen;
            Bream.getView().post(new Runnable()
            {
                @Override
                public final void run()
                {
                    ((Opera) CommonUtils.getActivity()).setFullscreen(pIsFullScreen);
                }
            });
        }
    }
    
    public static native int setenv(String key, String value, int overwrite);
    
    public static void shareURL(String url)
    {
        // A plain-text send intent that carries the URL in EXTRA_TEXT; the chooser has no title.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, url);
        
        CommonUtils.getActivity().startActivity(Intent.createChooser(shareIntent, null));
    }
    
    public static native void show();
    
    public static void showKeyboard(boolean pShow, int keyboardMode)
    {
        Log.d("showKeyboard >>>>>>>>>>>>>>>>> " + keyboardMode);
    }
    
    public static native boolean surfaceResize(int oldWidth, int oldHeight);
    
    /**
     * Pauses the display thread held by ThreadContainer; suspendGogiThread does the same for the
     * gogi thread, which BreamThread.onExit wakes again.
     */
    public static void suspendDisplayThread()
    {
        ThreadContainer.GetInstance().getDisplayThread().pause();
    }
    
    public static void suspendGogiThread()
    {
        ThreadContainer.GetInstance().getGogiThread().pause();
    }
    
    public static void textBoxClose()
    {
        postUI(new Runnable()
        {
            @Override
            public final void run()
            {
                NativeInput.getInstance().hide();
            }
        });
    }
    
    public static native void textBoxFinished(int pId, boolean pAccept, boolean pValueChanged);
    
    public static String textBoxGetValue()
    {
        // Reads the text at once on the calling thread, unlike the setters here, whose work is
        // posted.
        return NativeInput.getInstance().getText().toString();
    }
    
    public static native void textBoxReturnKey(int pId);
    
    public static void textBoxSetCompletions(String[] completions)
    {
        postUI(new Runnable()
        {
            
            @Override
            public void run()
            {
                NativeInput.getInstance();
                Log.d("NativeInput", "SetCompletions ");
                
            }
        });
        
    }
    
    public static void textBoxSetConstraints(final int pType)
    {
        postUI(new Runnable()
        {
            @Override
            public final void run()
            {
                NativeInput.getInstance().setConstraints(pType);
            }
        });
    }
    
    public static void textBoxSetFontHeight(final int pHeight)
    {
        postUI(new Runnable()
        {
            
            @Override
            public void run()
            {
                NativeInput nativeInput = NativeInput.getInstance();
                // A positive height is applied as a pixel size; zero or a negative value falls
                // back to 17 through the one-argument setTextSize.
                if(pHeight > 0)
                {
                    nativeInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, pHeight);
                }
                else
                {
                    nativeInput.setTextSize(17.0f);
                }
                
            }
        });
        
    }
    
    public static void textBoxSetInstance(final int instance)
    {
        postUI(new Runnable()
        {
            
            @Override
            public void run()
            {
                NativeInput.getInstance().setTextBoxId(instance);
            }
        });
    }
    
    public static void textBoxSetMaxLength(final int maxLength)
    {
        postUI(new Runnable()
        {
            
            @Override
            public void run()
            {
                Log.d("NativeInput", "SetMaxLength maxLength:" + maxLength);
                // A positive limit installs a single LengthFilter: 20 caps input at 20 characters.
                // Zero or a negative value installs an empty filter array, so this call sets no
                // length limit.
                NativeInput.getInstance().setFilters(maxLength > 0? new InputFilter[] { new InputFilter.LengthFilter(maxLength) }: new InputFilter[] {});
            }
        });
        
    }
    
    public static void textBoxSetNotifyOnChange(final boolean notify)
    {
        postUI(new Runnable()
        {
            @Override
            public final void run()
            {
                NativeInput.getInstance().setSendTextChanges(notify);
            }
        });
    }
    
    public static void textBoxSetPosition(final int x, final int y, final int width, final int height, final int scrollY)
    {
        postUI(new Runnable()
        {
            
            @Override
            public void run()
            {
                NativeInput.getInstance().setPosition(x, y, width, height, scrollY);
            }
        });
    }
    
    public static void textBoxSetReturnKeyType(final int returnKeyType)
    {
        postUI(new Runnable()
        {
            @Override
            public final void run()
            {
                NativeInput.getInstance().setReturnKeyType(returnKeyType);
            }
        });
    }
    
    public static void textBoxSetTitle(final String title)
    {
        postUI(new Runnable()
        {
            
            @Override
            public void run()
            {
                NativeInput.getInstance();
                Log.d("NativeInput", "SetTitle not implemented. title=" + title);
            }
        });
        
    }
    
    public static void textBoxSetValue(final String value)
    {
        postUI(new Runnable()
        {
            
            @Override
            public void run()
            {
                NativeInput.getInstance().SetValue(value);
                
            }
        });
        
    }
    
    public static boolean textBoxShow()
    {
        postUI(new Runnable()
        {
            
            @Override
            public void run()
            {
                NativeInput.getInstance().show();
                
            }
        });
        // Returns true at once, before the posted show has run, and also when no view is set and
        // the runnable is dropped.
        return true;
    }
    
    public static native void textBoxUpdate(int textBoxPtr, String value, int start, int end);
    
    public static native void unlockBitmapPixels(Bitmap bitmap);
    
    public static void vibrationPulse()
    {
        ((View) Bream.getView()).performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }
    
    public static native void virtualKeyboardChanged();
}
