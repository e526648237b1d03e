/*
 * Robolectric tests of the plugin manager. Each test starts the activity on a page, shows its
 * surface, and then drives OperaPluginManager two ways. It acts as the engine would (register,
 * update, focus, full screen, keyboard, detach) and as the system would (installed packages, keys,
 * touches, pause and resume, broadcasts). Results are read from the views' parents and layout
 * params, and from Engine.told, the record of each call the app made to the engine, one line per
 * call. The manager is a static singleton that start() clears, so each test begins with no
 * plugins. register() lays out plugin 100 and waits for its view to join the surfaces group, which
 * most tests need first.
 */
package com.opera.plugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;

import com.opera.Opera;
import com.opera.bream.BreamNative;
import com.opera.bream.OperaSwView;
import com.opera.stubs.App;
import com.opera.stubs.Engine;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    /** A plugin package's service class. */
    public static class NativePlugin {}

    /**
     * The service class every installed test package names, so that loading a plugin class
     * resolves to a class that exists on the test's classpath.
     */
    private static final String PLUGIN_CLASS = NativePlugin.class.getName();
    /**
     * Instance id of the plugin that register() adds; it appears as the first argument, 100, in
     * the engine lines the tests expect.
     */
    private static final long NPP = 100;
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Opera> controller;
    private OperaPluginManager manager;
    private SurfaceView pluginView;

    @Before
    public void start() throws Exception {
        // On a device each start is a new process (Opera.onDestroy kills it): no manager is left over.
        Field instance = OperaPluginManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // App.start resets the engine record, copies the engine libraries and waits until the
        // Bream thread runs, so the tests see only calls made from this start on.
        controller = App.start(App.view("http://example.com/"));
        // Waits for the first paint, after which layout requests from the tests are carried out.
        App.showSurface(controller.get());
        manager = OperaPluginManager.getInstance(null);
        // Built with the activity as its context; register() hands it to the manager as the
        // plugin's view.
        pluginView = new SurfaceView(controller.get());
    }

    @After
    public void exit() {
        // Asks for exit the way the engine does and drives the activity to destroyed, so no
        // activity or Bream thread is carried into the next test.
        App.exit(controller);
    }

    /** The certificate the plugin vendor signs its packages with, as the code expects it. */
    private static Signature vendorSignature() throws Exception {
        // Reading the private static value lets the installed packages carry exactly the signature
        // the manager compares against, whatever it is.
        Field expected = OperaPluginManager.class.getDeclaredField("expectedSignature");
        expected.setAccessible(true);
        return (Signature) expected.get(null);
    }

    /** The device's part: a package with a plugin service is installed. */
    private void install(String name, boolean permission, Signature signature, String type, String className) {
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = name;
        // A package without this permission is expected to be ignored by the scan.
        pkg.requestedPermissions = permission ? new String[] { "android.webkit.permission.PLUGIN" } : new String[0];
        pkg.signatures = new Signature[] { signature };
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = name;
        // The scan reports dataDir + "/lib" as the plugin directory, as the first test's expected
        // array shows.
        pkg.applicationInfo.dataDir = "/data/data/" + name;
        ServiceInfo service = new ServiceInfo();
        service.packageName = name;
        service.name = className;
        service.applicationInfo = pkg.applicationInfo;
        service.metaData = new Bundle();
        // The service's meta-data "type" decides the kind; only "native" packages are expected to
        // be found.
        service.metaData.putString("type", type);
        shadowOf(app.getPackageManager()).installPackage(pkg);
        shadowOf(app.getPackageManager()).addOrUpdateService(service);
        // Without the intent filter for "android.webkit.PLUGIN", a query for plugin services would
        // not return this service and the package would stay unseen.
        shadowOf(app.getPackageManager()).addIntentFilterForService(new ComponentName(name, className), new IntentFilter("android.webkit.PLUGIN"));
    }

    private void register() {
        // x 320 and y 480 in page units; 1600x800 at scale 100 (x16) and window zoom 100 is 100x50.
        manager.registerPlugin(1, NPP, "/data/data/org.example.plugin/lib/libplugin.so", pluginView, 0, 320, 480, 1600, 800,
                true, 100, 160, 80);
        // Registering only records the plugin; its view is added to OperaPluginSurfacesGroup on
        // the next layout, so the test waits for that parent.
        layout(() -> pluginView.getParent() == OperaPluginSurfacesGroup.getInstance());
    }

    /** The engine asks for a paint; the display thread lays the plugins out after it. */
    private static void layout(BooleanSupplier laidOut) {
        // Layout runs only after a paint, so a paint is requested first; waitFor then runs the
        // main looper until the condition holds or 10 s pass.
        BreamNative.requestRedraw();
        App.waitFor(laidOut);
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal, so every event looks newly started; two events built
        // in quick succession lie within 50 ms of each other.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void onlySignedNativePluginsThatLoadAreFound() throws Exception {
        Signature vendor = vendorSignature();
        // Before any package is installed, the scan is expected to find nothing and the engine to
        // report a status of 0.
        assertEquals(0, manager.refreshPluginDirectories().length);
        assertEquals(0, BreamNative.availablePluginsStatus());
        // The first package meets every rule. The next four each break exactly one: wrong
        // signature, no permission, type "java", and a class that does not exist.
        install("com.adobe.flashplayer", true, vendor, "native", PLUGIN_CLASS);
        install("org.example.unsigned", true, new Signature("0123456789abcdef"), "native", PLUGIN_CLASS);
        install("org.example.nopermission", false, vendor, "native", PLUGIN_CLASS);
        install("org.example.java", true, vendor, "java", PLUGIN_CLASS);
        install("org.example.noclass", true, vendor, "native", "org.example.Missing");
        // Only the first package's lib folder is returned, in the order shown. The engine's status
        // follows the number of folders found: 1 here, and 2 after the next install.
        assertArrayEquals(new String[] { "/data/data/com.adobe.flashplayer/lib" }, manager.refreshPluginDirectories());
        assertEquals(1, BreamNative.availablePluginsStatus());
        install("org.example.plugin", true, vendor, "native", PLUGIN_CLASS);
        assertEquals(2, manager.refreshPluginDirectories().length);
        assertEquals(2, BreamNative.availablePluginsStatus());

        // The owning package is found from the library path under its data directory.
        assertEquals("org.example.plugin", manager.findPackageNameForLibrary("/data/data/org.example.plugin/lib/libplugin.so"));
        assertEquals(NativePlugin.class, manager.loadPluginClassForLib("/data/data/org.example.plugin/lib/libplugin.so", PLUGIN_CLASS));
        // A library under a package that is not installed yields null instead of a class.
        assertNull(manager.loadPluginClassForLib("/data/data/org.example.other/lib/libplugin.so", PLUGIN_CLASS));
    }

    @Test
    public void pluginsAreLaidOutAtTheirWindowsOffsetAndZoom() {
        SurfaceView small = new SurfaceView(controller.get());
        SurfaceView hidden = new SurfaceView(controller.get());
        // At page (1600, 4800) and 800x800, the expected bounds are 1600/16 = 100, 4800/16 = 300
        // and 800/16 = 50.
        manager.registerPlugin(1, 103, "", small, 0, 1600, 4800, 800, 800, true, 100, 1, 1);
        // Registered as not visible, this view is never added to the group, and its only engine
        // line is a visibility event with the flag true.
        manager.registerPlugin(1, 104, "", hidden, 0, 0, 0, 16, 16, false, 100, 1, 1);
        register(); // laid out last, after the two above
        assertEquals(OperaPluginSurfacesGroup.getInstance(), small.getParent());
        assertNull(hidden.getParent());
        AbsoluteLayout.LayoutParams bounds = (AbsoluteLayout.LayoutParams) pluginView.getLayoutParams();
        assertArrayEquals(new int[] { 20, 30, 100, 50 }, new int[] { bounds.x, bounds.y, bounds.width, bounds.height });
        bounds = (AbsoluteLayout.LayoutParams) small.getLayoutParams();
        assertArrayEquals(new int[] { 100, 300, 50, 50 }, new int[] { bounds.x, bounds.y, bounds.width, bounds.height });
        assertFalse(manager.getOperaPluginFromNPP(NPP, 1).needsFixedSize); // the fixed size was set
        // The visible plugins laid out on screen send no visibility event, so the count is 1.
        assertEquals(1, Engine.calls("handlePluginVisibilityEvent").size()); // only the hidden one's
        assertTrue(Engine.heard("handlePluginVisibilityEvent 104 true"));

        // At x = 100000 (6250 after the /16 scale) the plugin is kept at x = 1 - width = -99, so
        // only one column remains inside the window, and the engine gets the flag true for it.
        manager.updatePlugin(1, NPP, 100000, 480, 1600, 800, true, 100, 160, 80); // off screen
        layout(() -> Engine.heard("handlePluginVisibilityEvent 100 true"));
        assertEquals(1 - 100, manager.getOperaPluginFromNPP(NPP, 1).x);
        manager.updatePlugin(1, NPP, 320, 480, 3200, 800, true, 100, 160, 80);
        // A width of 3200 gives 3200/16 = 200. Back on screen, the engine gets the flag false.
        layout(() -> ((AbsoluteLayout.LayoutParams) pluginView.getLayoutParams()).width == 200);
        assertTrue(Engine.heard("handlePluginVisibilityEvent 100 false"));

        // Positions for a different window take this window's plugin views out of the group; the
        // next layout adds them back.
        manager.updatePluginPositions(new com.opera.plugins.GogiWindowPosition(2, 2, 0, 0, 100, 100)); // another window
        App.waitFor(() -> pluginView.getParent() == null);
        layout(() -> pluginView.getParent() != null);
        for (long npp : new long[] { NPP, 103, 104 })
            manager.detachPlugin(npp);
        App.waitFor(() -> pluginView.getParent() == null && small.getParent() == null);
        assertFalse(manager.anyPluginRegistered());
    }

    @Test
    public void theFocusedPluginGetsKeysAndTouches() {
        OperaSwView view = OperaSwView.getInstance();
        manager.registerPlugin(1, 105, "", new SurfaceView(controller.get()), 0, 0, 0, 16, 16, true, 100, 1, 1);
        // Plugin 105 has focus but has not been laid out yet. The key is still consumed, yet no
        // key event reaches the engine, and focus is given up again at the next step.
        manager.requestFocusForPlugin(105, 1);
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))); // nothing painted yet
        assertTrue(Engine.calls("handlePluginKeyEvent").isEmpty());
        manager.requestFocusForPlugin(105, 0);

        register();
        manager.requestFocusForPlugin(NPP, 1);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        // The line carries KEYCODE_A as 29 and the character 'a' as 97.
        assertTrue(Engine.heard("handlePluginKeyEvent 100 0 29 0 false false 0 97"));
        // Back is consumed and takes focus away from the plugin, which the engine hears as focus
        // 0.
        assertTrue(view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(Engine.heard("handlePluginOnFocus 100 0"));

        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 30, 40));
        // The y axis scales the same way: 40 * 800 / 50 = 640.
        assertTrue(Engine.heard("handlePluginFullscreenTouchEvent 100 480 640 0")); // (30 - 0) * 1600 / 100
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 40, 40)); // within 50 ms
        // Only the down was forwarded, and neither event reached the page as a pointer event.
        assertEquals(1, Engine.calls("handlePluginFullscreenTouchEvent").size());
        assertTrue(Engine.calls("handlePointerEvent").isEmpty());

        // Clearing the record makes the following counts cover only this tap.
        Engine.told.clear();
        // (300, 400) lies outside the plugin's bounds (20..120, 30..80), so focus is lost once and
        // both the down and the up go to the page.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 300, 400));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 300, 400));
        assertEquals(1, Engine.calls("handlePluginOnFocus 100 0").size());
        assertEquals(2, Engine.calls("handlePointerEvent").size());

        // Plugin 100 still holds focus here, so giving focus to 101 must fail. Focus has to be
        // released with 0 before another plugin may take it.
        manager.registerPlugin(1, 101, "", new SurfaceView(controller.get()), 0, 0, 0, 16, 16, true, 100, 1, 1);
        try {
            manager.requestFocusForPlugin(101, 1);
            fail("the focused plugin did not get kill focus");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void aFullScreenPluginTakesInputUntilBack() {
        register();
        manager.showFullScreenPlugin(NPP);
        // The full-screen holder is a dialog shown on the main looper, so the test waits for it to
        // become the latest dialog.
        App.waitFor(() -> ShadowDialog.getLatestDialog() instanceof OperaPluginFullscreenHolder);
        OperaPluginFullscreenHolder holder = (OperaPluginFullscreenHolder) ShadowDialog.getLatestDialog();
        assertTrue(holder.isShowing());
        // Full screen forces landscape; leaving it returns the activity to unspecified
        // orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
        holder.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertTrue(Engine.heard("handlePluginKeyEvent 100 0 29 0 false false 0 97"));
        holder.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 6));
        // Full-screen touches pass through unscaled, (5, 6) to 5 6, unlike the inline case where
        // coordinates are multiplied by 16.
        assertTrue(Engine.heard("handlePluginFullscreenTouchEvent 100 5 6 0"));

        holder.onBackPressed();
        // Back closes the dialog and puts the plugin view back into the surfaces group, which
        // happens on the main looper.
        App.waitFor(() -> !holder.isShowing() && pluginView.getParent() == OperaPluginSurfacesGroup.getInstance());
        assertTrue(Engine.heard("handlePluginExitFullscreen 100"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, controller.get().getRequestedOrientation());
    }

    @Test
    public void workForTheGroupWaitsWhileItIsOffItsWindow() {
        register();
        OperaPluginSurfacesGroup group = OperaPluginSurfacesGroup.getInstance();
        ViewGroup window = (ViewGroup) group.getParent();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)); // the start's reorder is done
        controller.pause();
        controller.resume(); // reorders the surfaces 50 ms on
        // With the group detached from its window, both the resume's reorder, due 50 ms later, and
        // the detach come due while it is off the window.
        window.removeView(group);
        manager.detachPlugin(NPP);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Only after the group is back on its window does the detach take effect, and the pending
        // reorder is expected to be cleared afterwards.
        window.addView(group);
        App.waitFor(() -> pluginView.getParent() == null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertFalse(group.reorderPending);
    }

    @Test
    public void theVirtualKeyboardTypesIntoThePlugin() {
        register();
        InputMethodManager ime = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        OperaPluginTextInput input = OperaPluginSurfacesGroup.getInstance().getTextInput();
        // Showing the keyboard makes the group's text input visible and focused and opens the soft
        // input. Hiding it sets INVISIBLE, not GONE.
        manager.displayVirtualKeyboard(NPP, true);
        App.waitFor(() -> input.getVisibility() == View.VISIBLE);
        assertTrue(input.isFocused());
        assertTrue(shadowOf(ime).isSoftInputVisible());
        // Committed text reaches the engine as one character event per character, in order.
        input.onCreateInputConnection(new EditorInfo()).commitText("hi", 1);
        assertTrue(Engine.heard("handlePluginCharacterEvent 100 h") && Engine.heard("handlePluginCharacterEvent 100 i"));
        manager.displayVirtualKeyboard(NPP, false);
        App.waitFor(() -> input.getVisibility() == View.INVISIBLE);
        assertFalse(shadowOf(ime).isSoftInputVisible());
    }

    @Test
    public void pauseResumeMediaButtonMemoryAndPackages() throws Exception {
        register();
        controller.pause();
        // The activity's pause and resume are passed to every registered plugin, with true for
        // pause and false for resume.
        assertTrue(Engine.heard("handlePluginPauseResumeEvent 100 true"));
        controller.resume();
        assertTrue(Engine.heard("handlePluginPauseResumeEvent 100 false"));

        Engine.told.clear();
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        // The first headset-hook press, through the receiver, pauses the plugin. The second, as a
        // key on the view, resumes it, so the button toggles between the two.
        new OperaPluginManager.MediaButtonIntentRec().onReceive(app, button);
        assertTrue(Engine.heard("handlePluginPauseResumeEvent 100 true"));
        OperaSwView.getInstance().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        assertTrue(Engine.heard("handlePluginPauseResumeEvent 100 false"));

        controller.get().onLowMemory();
        assertTrue(Engine.heard("handlePluginFreeMemoryEvent 100"));

        // While a plugin is full screen, pause goes only to that plugin, not to 102. Once it is
        // detached, 102 gets the pause again.
        manager.showFullScreenPlugin(NPP);
        manager.registerPlugin(1, 102, "", new SurfaceView(controller.get()), 0, 0, 0, 16, 16, true, 100, 1, 1);
        Engine.told.clear();
        controller.pause();
        assertEquals(1, Engine.calls("handlePluginPauseResumeEvent").size()); // only the full-screen one
        controller.resume();
        manager.detachPlugin(NPP); // the full-screen plugin goes
        Engine.told.clear();
        controller.pause();
        assertTrue(Engine.heard("handlePluginPauseResumeEvent 102 true"));
        controller.resume();

        install("org.example.plugin", true, vendorSignature(), "native", PLUGIN_CLASS);
        install("org.example.game", false, vendorSignature(), "native", PLUGIN_CLASS);
        // Scans with both packages installed, then clears the record so that only reloads caused
        // by the broadcasts are counted.
        manager.refreshPluginDirectories();
        Engine.told.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.game")));
        // A condition that is already true just idles the main looper once, which delivers the
        // broadcast before the check.
        App.waitFor(() -> true);
        // Adding the package that lacks the plugin permission causes no reload; adding the package
        // that has it causes one.
        assertTrue(Engine.calls("reloadAllPlugins").isEmpty());
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.plugin")));
        App.waitFor(() -> Engine.calls("reloadAllPlugins").size() == 1);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.game")));
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.plugin")));
        // After both removals are sent, the test waits for a second reload in total.
        App.waitFor(() -> Engine.calls("reloadAllPlugins").size() == 2);
    }
}
