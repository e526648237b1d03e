/*
 * Checks the calls the engine makes into the platform: clipboard, handing links to other apps,
 * choosers for video, sharing and documents, media scanning, window and haptic control, and facts
 * about locale, time zone, display, network, storage and memory, plus the device info cache. Each
 * test runs with a started activity. started pops the next activity the application launched, so
 * handoffs are read in order. handler registers an activity whose filter accepts the given action
 * and schemes, which is what lets a link resolve.
 */
package com.opera.bream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.WindowManager;

import com.opera.Opera;
import com.opera.core.CoreEntries;
import com.opera.stubs.App;
import com.opera.stubs.Engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class SystemCallsTest {
    private ActivityController<Opera> controller;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        controller = App.start(App.view("http://example.com/"));
    }

    @After
    public void exit() {
        App.exit(controller);
    }


    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** The device's part: an app with an activity for these intents. */
    private void handler(String action, String... schemes) {
        ComponentName component = new ComponentName("org.example.handler", "org.example.handler.Main");
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        for (String scheme : schemes)
            filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    @Test
    public void theClipboardRoundTripsText() throws Exception {
        // App.fromEngine runs each clipboard call on the engine's thread. An empty clipboard reads
        // as an empty string, and putting null makes it read empty again.
        assertEquals("", App.fromEngine(BreamNative::clipboardGetData));
        assertFalse(App.fromEngine(BreamNative::clipboardHasData));
        App.fromEngine(() -> { BreamNative.clipboardPutData("copied"); return null; });
        assertTrue(App.fromEngine(BreamNative::clipboardHasData));
        assertEquals("copied", App.fromEngine(BreamNative::clipboardGetData));
        App.fromEngine(() -> { BreamNative.clipboardPutData(null); return null; });
        assertEquals("", App.fromEngine(BreamNative::clipboardGetData));
    }

    @Test
    public void linksTheBrowserDoesNotHandleGoToOtherApps() throws Exception {
        // With no activity for the scheme yet, the link is refused and false is returned.
        assertFalse(BreamNative.handleUnknowProtocol("tel:555"));
        handler(Intent.ACTION_VIEW, "tel");
        handler(Intent.ACTION_SENDTO, "mailto", "sms", "mms");
        handler(Intent.ACTION_INSERT, "content");
        // Once the handlers exist, a tel link is passed on unchanged.
        assertTrue(BreamNative.handleUnknowProtocol("tel:555"));
        assertEquals("tel:555", started().getDataString());

        assertTrue(BreamNative.handleUnknowProtocol("mailto:a%40example.com"));
        assertEquals("mailto:a%40example.com", started().getDataString());

        // The commas between recipients become semicolons in the data, and the body query
        // parameter becomes the sms_body extra.
        assertTrue(BreamNative.handleUnknowProtocol("sms:1,2?body=hi"));
        Intent sms = started();
        assertEquals("sms:1;2", sms.getDataString());
        assertEquals("hi", sms.getStringExtra("sms_body"));

        // For mms, the to and cc parameters are appended to the recipient list with commas, and
        // subject becomes an extra.
        assertTrue(BreamNative.handleUnknowProtocol("mms:1?to=2&cc=3&subject=s"));
        Intent mms = started();
        assertEquals("mms:1,2,3", mms.getDataString());
        assertEquals("s", mms.getStringExtra("subject"));

        // A wtai mc link dials the number after the semicolon, and an ap link opens an insert with
        // phone and name extras. An mc link with no number is refused.
        assertTrue(BreamNative.handleUnknowProtocol("wtai://wp/mc;123"));
        assertEquals("tel:123", started().getDataString());

        assertTrue(BreamNative.handleUnknowProtocol("wtai://wp/ap;123;Name"));
        Intent contact = started();
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        assertEquals("123", contact.getStringExtra("phone"));
        assertEquals("Name", contact.getStringExtra("name"));

        assertFalse(BreamNative.handleUnknowProtocol("wtai://wp/mc"));
    }

    @Test
    public void youtubeSharingAndDocumentsOpenChoosers() throws Exception {
        // The id from the v parameter begins the data of the wrapped intent and ends before the
        // query, so the other parameter and the fragment stay out of it. A URL without v starts
        // nothing.
        BreamNative.openYoutube("http://m.youtube.com/watch?v=abc123&t=5#x");
        Intent video = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(video.getDataString().startsWith("vnd.youtube:abc123?"));
        BreamNative.openYoutube("http://m.youtube.com/");
        assertNull(started());

        // Sharing arrives the same way, wrapped in the EXTRA_INTENT of the started chooser.
        BreamNative.shareURL("http://example.com/page");
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("http://example.com/page", share.getStringExtra(Intent.EXTRA_TEXT));

        // The type passed in is not used: the path becomes a file URI, and the type comes out as
        // application/pdf.
        BreamNative.openDocument("/sdcard/Download/a.pdf", "ignored/type");
        Intent document = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, document.getAction());
        assertEquals(Uri.parse("file:///sdcard/Download/a.pdf"), document.getData());
        assertEquals("application/pdf", document.getType());
    }

    /** The device's media provider: records each file it is asked to scan. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static, so the paths recorded by call stay visible to the test after the provider is set
         * up.
         */
        static final List<String> scanned = new ArrayList<String>();

        /**
         * Each call records its arg and hands back a content URI under MediaStore.EXTRA_URI.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            scanned.add(arg);
            Bundle result = new Bundle();
            result.putParcelable(MediaStore.EXTRA_URI, Uri.parse("content://media/external/file/1"));
            return result;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aFinishedDownloadIsScanned() throws Exception {
        // Registers the provider under the media authority, so the scan that the download triggers
        // lands in scanned; the wait covers the scan running later.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        App.fromEngine(() -> { BreamNative.downloadFinished("/sdcard/Download/song.mp3"); return null; });
        App.waitFor(() -> MediaProvider.scanned.contains("/sdcard/Download/song.mp3"));
    }

    @Test
    public void fullScreenMinimizeAndVibration() throws Exception {
        Opera opera = controller.get();
        // Turning full screen off must set FLAG_FORCE_NOT_FULLSCREEN as well as clear
        // FLAG_FULLSCREEN.
        App.fromEngine(() -> { BreamNative.setFullScreen(true); return null; });
        App.waitFor(() -> (opera.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        App.fromEngine(() -> { BreamNative.setFullScreen(false); return null; });
        App.waitFor(() -> (opera.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0);
        assertEquals(0, opera.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Minimizing moves the task to the back instead of finishing it, and a vibration pulse
        // performs haptic feedback of type 1 on the view.
        BreamNative.requestMinimize();
        assertTrue(shadowOf(opera).isTaskMovedToBack());
        BreamNative.vibrationPulse();
        assertEquals(1, shadowOf(OperaSwView.getInstance()).lastHapticFeedbackPerformed());
    }

    /**
     * Changes the process-wide default locale; deviceFacts restores the previous one afterwards.
     */
    private static String language(Locale locale) {
        Locale.setDefault(locale);
        return BreamNative.getSystemLanguage();
    }

    @Test
    public void deviceFacts() throws Exception {
        Locale before = Locale.getDefault();
        // Some regions are kept and others dropped: France reduces to fr, Taiwan comes out as
        // zh-tw in lower case, and a locale outside the handled set falls back to en-US.
        assertEquals("fr-CA", language(Locale.CANADA_FRENCH));
        assertEquals("fr", language(Locale.FRANCE));
        assertEquals("pt-BR", language(new Locale("pt", "BR")));
        assertEquals("en-GB", language(Locale.UK));
        assertEquals("zh-tw", language(Locale.TAIWAN));
        assertEquals("en-US", language(new Locale("fi", "FI")));
        Locale.setDefault(before);

        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT-05:00"));
        // GMT-05:00 is -5 × 3600 × 1000 = -18000000, so the offset is reported in milliseconds.
        assertEquals(-18000000, BreamNative.getTimezone());
        TimeZone.setDefault(zone);

        assertEquals(160, BreamNative.getDisplayPPI());
        assertFalse(BreamNative.isTablet());
        assertTrue(BreamNative.networkIsAvailable());
        // With the mobile network info removed, the network still counts as available.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // a Wi-Fi-only tablet
        assertTrue(BreamNative.networkIsAvailable());
        // Read-only external storage counts as unavailable; only the mounted state passes.
        ShadowEnvironment.setExternalStorageState("mounted_ro");
        assertFalse(BreamNative.isExtStorageDirAvailable());
        ShadowEnvironment.setExternalStorageState("mounted");
        assertTrue(BreamNative.isExtStorageDirAvailable());
        assertTrue(BreamNative.deviceSupportsJIT());
        // Setting the manufacturer to yh turns JIT support off.
        ShadowBuild.setManufacturer("yh");
        assertFalse(BreamNative.deviceSupportsJIT());
        // This test sets no multitouch feature, so multitouch is reported off.
        assertFalse(BreamNative.isSupportingMultitouch());
        assertEquals(controller.get().getPackageResourcePath(), CoreEntries.getApkPath());
        assertEquals(android.provider.Settings.Secure.getString(app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID),
                CoreEntries.getDeviceKey());
        android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
        // 1572864000 bytes / 1048576 = 1500, so free memory is reported in units of 1048576 bytes.
        memory.availMem = 1572864000L;
        shadowOf((android.app.ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(1500, CoreEntries.getFreeMemory());
        assertEquals("UTF-8", CoreEntries.getSystemEncoding());
    }

    /** The device's proxy setting, as Android read it before SDK 35 passed no URL to its selector. */
    @Implements(android.net.Proxy.class)
    public static class ShadowDeviceProxy {
        @Implementation protected static String getHost(Context context) { return "proxy.example"; }
        @Implementation protected static int getPort(Context context) { return 8080; }
    }

    @Test
    @Config(shadows = ShadowDeviceProxy.class)
    public void deviceInfoAndProxyReachTheEngineCache() throws Exception {
        // DeviceInfo is filled at startup. With the host and port from ShadowDeviceProxy and a
        // mobile network, ProxyConfig reads host:port.
        assertEquals(0, Engine.caches.get("DeviceInfo").get("IsTablet"));
        assertEquals("Android " + android.os.Build.VERSION.RELEASE, Engine.caches.get("DeviceInfo").get("OsString"));
        assertEquals(35, Engine.caches.get("DeviceInfo").get("BuildVersionSDK"));
        assertTrue(Engine.caches.get("DeviceInfo").containsKey("TotalMemory"));
        assertEquals("proxy.example:8080", Engine.caches.get("DeviceInfo").get("ProxyConfig")); // a mobile network

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Switching the active network to Wi-Fi and sending a connectivity broadcast triggers
        // updateProxyConfig, which empties ProxyConfig.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        controller.get().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        App.waitFor(() -> Engine.heard("updateProxyConfig"));
        assertEquals("", Engine.caches.get("DeviceInfo").get("ProxyConfig"));
    }
}
