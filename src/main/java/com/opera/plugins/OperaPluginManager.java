/*
 * Finds installed native plugin packages, maps plugin library paths back to their packages, and
 * lays out each running plugin's view over the browser windows. refreshPluginDirectories queries
 * services that answer the plugin intent and keeps those that pass a permission check, a fixed
 * certificate match, a "native" type tag and a trial class load. registerPlugin groups plugins
 * into one window proxy per window handle; updatePlugin and updatePluginPositions mark plugins for
 * layout, and layoutPlugin scales their coordinates, sends visibility changes and attaches or
 * detaches their child views. One focused plugin, guarded by focusLock, receives key and touch
 * events. windowProxies is the monitor for the proxy list, and where both monitors are held it is
 * taken before focusLock.
 */
package com.opera.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.Build;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.opera.bream.BreamNative;
import com.opera.common.CommonUtils;
import com.opera.common.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A process-wide singleton built by getInstance around the application context; the static
 * surfaces manager must be set before plugins are registered.
 */
public class OperaPluginManager {

    /**
     * Certificate a candidate package must carry among its signatures; refreshPluginDirectories
     * compares each package signature with it through Signature.equals and rejects the package
     * when none match.
     */
    private static final Signature expectedSignature = new Signature(
            "308204c5308203ada003020102020900d7cb412f75f4887e300d06092a864886f70d010105050030819d310b3009060355040613025553311330110603550408130a43616c69666f726e69613111300f0603550407130853616e204a6f736531233021060355040a131a41646f62652053797374656d7320496e636f72706f7261746564311c301a060355040b1313496e666f726d6174696f6e2053797374656d73312330210603550403131a41646f62652053797374656d7320496e636f72706f7261746564301e170d3039313030313030323331345a170d3337303231363030323331345a30819d310b3009060355040613025553311330110603550408130a43616c69666f726e69613111300f0603550407130853616e204a6f736531233021060355040a131a41646f62652053797374656d7320496e636f72706f7261746564311c301a060355040b1313496e666f726d6174696f6e2053797374656d73312330210603550403131a41646f62652053797374656d7320496e636f72706f726174656430820120300d06092a864886f70d01010105000382010d0030820108028201010099724f3e05bbd78843794f357776e04b340e13cb1c9ccb3044865180d7d8fec8166c5bbd876da8b80aa71eb6ba3d4d3455c9a8de162d24a25c4c1cd04c9523affd06a279fc8f0d018f242486bdbb2dbfbf6fcb21ed567879091928b876f7ccebc7bccef157366ebe74e33ae1d7e9373091adab8327482154afc0693a549522f8c796dd84d16e24bb221f5dbb809ca56dd2b6e799c5fa06b6d9c5c09ada54ea4c5db1523a9794ed22a3889e5e05b29f8ee0a8d61efe07ae28f65dece2ff7edc5b1416d7c7aad7f0d35e8f4a4b964dbf50ae9aa6d620157770d974131b3e7e3abd6d163d65758e2f0822db9c88598b9db6263d963d13942c91fc5efe34fc1e06e3020103a382010630820102301d0603551d0e041604145af418e419a639e1657db960996364a37ef20d403081d20603551d230481ca3081c780145af418e419a639e1657db960996364a37ef20d40a181a3a481a030819d310b3009060355040613025553311330110603550408130a43616c69666f726e69613111300f0603550407130853616e204a6f736531233021060355040a131a41646f62652053797374656d7320496e636f72706f7261746564311c301a060355040b1313496e666f726d6174696f6e2053797374656d73312330210603550403131a41646f62652053797374656d7320496e636f72706f7261746564820900d7cb412f75f4887e300c0603551d13040530030101ff300d06092a864886f70d0101050500038201010076c2a11fe303359689c2ebc7b2c398eff8c3f9ad545cdbac75df63bf7b5395b6988d1842d6aa1556d595b5692e08224d667a4c9c438f05e74906c53dd8016dde7004068866f01846365efd146e9bfaa48c9ecf657f87b97c757da11f225c4a24177bf2d7188e6cce2a70a1e8a841a14471eb51457398b8a0addd8b6c8c1538ca8f1e40b4d8b960009ea22c188d28924813d2c0b4a4d334b7cf05507e1fcf0a06fe946c7ffc435e173af6fc3e3400643710acc806f830a14788291d46f2feed9fb5c70423ca747ed1572d752894ac1f19f93989766308579393fabb43649aa8806a313b1ab9a50922a44c2467b9062037f2da0d484d9ffd8fe628eeea629ba637");

    /**
     * Assigned on the first getInstance call and returned unchanged to every later caller.
     */
    private static OperaPluginManager instance = null; // singleton

    /**
     * Always the application context, since getInstance passes getApplicationContext() here, so
     * the singleton does not hold on to an activity.
     */
    Context context;
    /**
     * Holds one "<dataDir>/lib" string per accepted package. It is also the monitor for both lists
     * and for availableStatus.
     */
    List pluginDirectories;
    /**
     * Kept parallel to pluginDirectories: entries are appended together, so index i in each list
     * refers to the same package.
     */
    List pluginPackageInfos;

    /**
     * Static and shared by all callers. registerPlugin throws while it is null, and the
     * full-screen show and hide calls return without effect.
     */
    private static OperaPluginSurfacesManager surfacesManager = null;
    /**
     * Read by handlePlayPauseEvent to decide between resume and pause; set by pauseAllPlugins and
     * resumeAllPlugins even when no plugin is registered.
     */
    private boolean paused = false;
    /**
     * At most one plugin is full screen. While it is set, showFullScreenPlugin does nothing, and
     * pause and resume reach only this plugin.
     */
    private OperaPlugin fullScreenPlugin = null;

    /**
     * One GogiOperaWindowProxy per window handle, each owning the plugins registered for that
     * window; also the monitor for every walk over the proxies.
     */
    private List windowProxies = new ArrayList();
    private Rect focusLock = new Rect(); // only used as a sync lock
    /**
     * Stays null until updateVisibleGogiRegion is called; while null, both the key and the touch
     * path return false.
     */
    private Region visibleGogiRegion = null;
    /**
     * Guarded by focusLock. Set by requestFocusForPlugin and cleared by requestFocusForPlugin or
     * detachPlugin.
     */
    private OperaPlugin focusedPlugin = null;

    /**
     * Cached copy of the last region returned by updatePluginPositions.
     */
    private Region pluginScreenRegion = null;
    
    /**
     * Makes the touch path send the focus-loss call only once per focus grant;
     * requestFocusForPlugin resets it when it grants focus.
     */
    private boolean focusLostSent = false;

    /**
     * 0 when no plugin was accepted, 1 when the single accepted package is the hard-coded name
     * checked in refreshPluginDirectories, 2 in every other case.
     */
    private Integer availableStatus = 0;

    /**
     * Used to throttle move events of a touch gesture
     */
    private long lastTouchTime = 0;
    /**
     * Position in plugin coordinates of the last forwarded touch event; the move throttle measures
     * against it, not against dropped events.
     */
    private int lastTouchX = 0;
    private int lastTouchY = 0;
    
    /**
     * Private so that getInstance is the only way to build the singleton; both lists start empty
     * until refreshPluginDirectories fills them.
     */
    private OperaPluginManager(final Context appContext) {
        this.context = appContext;
        pluginDirectories = new ArrayList();
        pluginPackageInfos = new ArrayList();
    }

    /**
     * System.gc only asks the runtime to collect, so a collection is not guaranteed to run before
     * this returns.
     */
    public static void ForceSystemGC() {
        Log.d("PluginManager", "Forcing system GC...");
        System.gc();
    }

    public static int GetAndroidOSBuildVersionSDK_INT() {
        return Build.VERSION.SDK_INT;
    }
    
    /**
     * The context is only used on the first call, which throws IllegalArgumentException if it is
     * null. Later calls ignore the argument and return the existing instance.
     */
    public static OperaPluginManager getInstance(final Context appContext) {
        if (instance == null) {
            if (appContext == null) {
            	throw new IllegalArgumentException("Context is null");
            }
            instance = new OperaPluginManager(appContext.getApplicationContext());

            // Package added and removed broadcasts carry a "package:" URI, so the filter needs the
            // data scheme or it would match none of them.
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addDataScheme("package");
            instance.context.registerReceiver(new PackageNotificationReceiver(instance),
                    new IntentFilter(filter));
        }
        return instance;
    }

    /**
     * Must be called before registerPlugin, which refuses to run without a surfaces manager.
     */
    public static void setOperaPluginSurfacesManager(
            final OperaPluginSurfacesManager newSurfacesManager) {
        surfacesManager = newSurfacesManager;
    }

    /**
     * A proxy is only dropped when its last plugin is detached, so this is true exactly while some
     * plugin is registered.
     */
    public boolean anyPluginRegistered() {
        return !windowProxies.isEmpty();
    }

    /**
     * Returns the 0, 1 or 2 code computed by the most recent refreshPluginDirectories, or 0 if it
     * has never run.
     */
    public int availablePluginsStatus() {
        // Read under the same monitor that refreshPluginDirectories uses when it sets the value:
        // the list's, as the boxed value is a new object after each set.
        synchronized(pluginDirectories) {
            return availableStatus;
        }
    }

    /**
     * Removes the first plugin whose id matches npp. It drops focus and full screen from that
     * plugin, removes its child view and, when the proxy has no plugins left, the proxy itself. An
     * unknown id changes nothing.
     */
    public void detachPlugin(long npp) {
        GogiOperaWindowProxy proxy = null;
        OperaPlugin plugin = null;
        synchronized(windowProxies) {
            for (Iterator p = windowProxies.iterator(); p.hasNext();) {
                GogiOperaWindowProxy wp = (GogiOperaWindowProxy) p.next();
                for (Iterator o = wp.plugins.iterator(); o.hasNext();) {
                    OperaPlugin temp = (OperaPlugin) o.next();
                    if (temp.pluginId == npp) {
                        plugin = temp;
                        // This break only leaves the inner loop; the match is handled below, and
                        // the break after that handling stops the walk over proxies.
                        break;
                    }
                }
                if (plugin != null) {
                    // focusLock is taken while windowProxies is held; other code that needs both
                    // must take them in the same order.
                    synchronized(focusLock) {
                        if (plugin == focusedPlugin) {
                            focusedPlugin = null;
                        }
                    }
                    // A full-screen plugin leaves full screen with it.
                    if (plugin == fullScreenPlugin) {
                        fullScreenPlugin = null;
                        if (surfacesManager != null) {
                            surfacesManager.dismissFullscreen();
                        }
                    }
                    wp.plugins.remove(plugin);
                    if (wp.plugins.isEmpty()) {
                        proxy = wp;
                    }
                    // we have to do this irrespective of proxy
                    plugin.childView.removeFromGroup();
                    break;
                }
            }
            // The empty proxy is removed after the iteration has ended, not through the list while
            // its iterator is still in use.
            if (proxy != null) {
                windowProxies.remove(proxy);
            }
        }
    }

    /**
     * Shows or hides the keyboard unless a QWERTY keyboard is present and not hidden. The work is
     * posted to the hidden text input's handler so it runs on that view's thread rather than the
     * caller's.
     */
    public void displayVirtualKeyboard(final long pluginId, final boolean display) {
        // only display keyboard if there is no visible hardware keyboard
        if (!hasHardwareKeyboard() || !isHardwareKeyboardVisible()) {
            // use our hidden view to display the keyboard
            final OperaPluginTextInput textInput = OperaPluginSurfacesGroup
                    .getInstance().getTextInput();
            textInput.getHandler().post(new VirtualKeyboardTask(this, display, textInput, pluginId));
        }
    }

    /**
     * Returns the package whose data directory is a prefix of pluginLib, taking the first match in
     * refresh order. For example "<dataDir>/lib/libx.so" resolves to the package owning <dataDir>.
     * Before any refresh the list is empty and null is returned.
     */
    public String findPackageNameForLibrary(final String pluginLib) {
        if (pluginLib == null || pluginLib.length() == 0) {
        	Log.d("OperaPluginManager.loadPluginClassForPkg(): pluginLib is null or empty");
            return null;
        }

        // Under the lock that refreshPluginDirectories rebuilds the list under.
        synchronized(pluginDirectories) {
            for (Iterator it = pluginPackageInfos.iterator(); it.hasNext();) {
                PackageInfo plugin = (PackageInfo) it.next();
                if (pluginLib.startsWith(plugin.applicationInfo.dataDir)) {
                    return plugin.packageName;
                }
            }
        }
        return null;
    }

    /**
     * Sends the free-memory event to every registered plugin in every proxy, whether or not its
     * window is visible.
     */
    public void freePluginsMemory() {
        synchronized(windowProxies) {
            for (final Iterator p = windowProxies.iterator(); p.hasNext();) {
                final GogiOperaWindowProxy proxy = (GogiOperaWindowProxy) p.next();
                for (final Iterator o = proxy.plugins.iterator(); o.hasNext();) {
                    final OperaPlugin plugin = (OperaPlugin) o.next();
                    PluginCoreNative.handlePluginFreeMemoryEvent(plugin.pluginId);
                }
            }
        }
    }

    /**
     * Returns the first plugin with id npp. A gogiHandle of 0 searches all windows; any other
     * value restricts the search to the proxy with that handle. Returns null if nothing matches.
     */
    public OperaPlugin getOperaPluginFromNPP(final long npp, final long gogiHandle) {
        synchronized(windowProxies) {
            for (final Iterator p = windowProxies.iterator(); p.hasNext();) {
                final GogiOperaWindowProxy wp = (GogiOperaWindowProxy) p.next();
                // For example, with gogiHandle 0 this test never skips, so every proxy is
                // searched.
                if (wp.gogiWindow != gogiHandle && gogiHandle != 0) {
                    continue;
                }
                
                final Iterator o = wp.plugins.iterator();
                while(o.hasNext()) {
                    final OperaPlugin temp = (OperaPlugin) o.next();
                    if (temp.pluginId == npp) {
                        return temp;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only builds the path under the application's data directory; the directory is not created
     * here.
     */
    public String getPluginDataDirectory() {
   	    return context.getApplicationInfo().dataDir + "/plugins_data";
    }

    /**
     * Returns true when the event was consumed. Back is always consumed once a plugin has focus,
     * even if that plugin is off screen. Other keys go to the plugin only while part of its bounds
     * lies inside the visible region.
     */
    public boolean handleDirectKeyEventByFocusedPlugin(final KeyEvent event) {
        synchronized(focusLock) {
            if (focusedPlugin == null) {
                return false;
            }
            
            // we have the back key pressed, let yield after sending the
            // kill focus notification
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                PluginCoreNative.handlePluginOnFocus(focusedPlugin.pluginId, 0);
                return true;
            }

            // Nothing is visible before the first updateVisibleGogiRegion, as on the touch path.
            if (visibleGogiRegion == null) {
                return false;
            }

            // check if the plugin is visible from screen
            final Region focusedPluginScreenRegion = new Region(
                    focusedPlugin.getBounds());
            focusedPluginScreenRegion.op(visibleGogiRegion, Region.Op.INTERSECT);
            if (focusedPluginScreenRegion.isEmpty()) {
                return false;
            }

            return handleDirectKeyEventByPlugin(focusedPlugin.pluginId, event);
        }
    }

    /**
     * Forwards the key fields to the native core with a fixed 0 in the fourth argument, and the
     * unicode character worked out from the event's own meta state. Returns true whenever the id
     * is non-zero and the event is non-null.
     */
    public boolean handleDirectKeyEventByPlugin(final long pluginId, final KeyEvent event) {
        if (pluginId != 0 && event != null) {
            PluginCoreNative.handlePluginKeyEvent(pluginId, event.getAction(), event.getKeyCode(),
                    0, event.isAltPressed(), event.isShiftPressed(), event.getRepeatCount(),
                    event.getUnicodeChar(event.getMetaState()));

            return true;
        }
        return false;
    }

    /**
     * Toggles on the paused flag, so two presses pause and then resume.
     */
    public void handlePlayPauseEvent() {
        if (paused) {
            resumeAllPlugins();
        } else {
            pauseAllPlugins();
        }
    }

    // Forward the event to the focused plugin if it lies under the event,
    // otherwise send kill focus event to the current focused plugin.
    public boolean handleTouchEventByFocusedPlugin(final MotionEvent event) {
        synchronized(focusLock) {
            if (focusedPlugin == null) {
                return false;
            }

            if (visibleGogiRegion == null) {
                return false;
            }
            
            // Event time in milliseconds, used by the move throttle below.
            final long currentEventTime = event.getEventTime();

            final int eventPositionX = (int) event.getX();
            final int eventPositionY = (int) event.getY();
            final OperaPlugin plugin = focusedPlugin;
            final GogiOperaWindowProxy proxy = plugin.gogiWindowProxy;

            final Region focusedPluginScreenRegion = new Region(
                    plugin.getBounds());
            focusedPluginScreenRegion.op(visibleGogiRegion, Region.Op.INTERSECT);

            // pull out the plugin current screen region
            if (focusedPluginScreenRegion.contains(eventPositionX,
                    eventPositionY)) {
                // This maps screen coordinates to plugin coordinates, the inverse of layoutPlugin:
                // (screen - offset) * scaleFactor / breamZoom. For example, x 250, offsetX 50,
                // scaleFactor 100 and breamZoom 200 give 200 * 100 / 200 = 100. Integer division
                // truncates.
                final int scaleFactor = plugin.scaleFactor;
                final int pluginPositionX = (eventPositionX - proxy.offsetX)
                        * scaleFactor / proxy.breamZoom;
                final int pluginPositionY = (eventPositionY - proxy.offsetY)
                        * scaleFactor / proxy.breamZoom;

                // throttle move events
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // limit the max rate to 50 ms
                    if( currentEventTime - lastTouchTime < 50 ) {
                        return true;
                    }
                    // ignore moves of 10px or less
                    if( Math.abs(lastTouchX - pluginPositionX) <= 10 
                            && Math.abs(lastTouchY - pluginPositionY) <= 10 ) {
                        return true;
                    }
                }

                PluginCoreNative.handlePluginFullscreenTouchEvent(
                        plugin.pluginId, pluginPositionX, pluginPositionY,
                        event.getAction());
                
                // Updated only when an event is forwarded, so the next move is compared with the
                // last event the plugin actually received.
                lastTouchTime = currentEventTime;
                lastTouchX = pluginPositionX;
                lastTouchY = pluginPositionY;

                return true;
            } else {
                // Kill focus notification from plugin, sent only once
                // until focus is requested again.
                if (!focusLostSent) {
                    PluginCoreNative.handlePluginOnFocus(plugin.pluginId, 0);
                    focusLostSent = true;
                }
            }
            // False lets the caller handle a touch that fell outside the focused plugin.
            return false;
        }
    }

    /**
     * Only a QWERTY keyboard counts; a 12-key or absent keyboard makes this false.
     */
    public boolean hasHardwareKeyboard() {
        return context.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY;
    }

    /**
     * The npp lookup only decides whether to proceed; the plugin taken out of full screen is
     * whichever one fullScreenPlugin holds.
     */
    public void hideFullScreenPlugin(final long npp) {
        final OperaPlugin plugin = getOperaPluginFromNPP(npp, 0);

        if (surfacesManager == null || fullScreenPlugin == null
                || plugin == null) {
            return;
        }

        fullScreenPlugin.isFullscreen = false;
        fullScreenPlugin.needsLayout = true;
        // needsFixedSize and needsLayout are set before layoutPlugin, so the plugin is re-laid out in
        // its page position after leaving full screen.
        fullScreenPlugin.needsFixedSize = true;
        // isFullscreen is already false, so the layoutPlugin call below runs its visibility and
        // attach steps and puts the child view back into the page.
        surfacesManager.dismissFullscreen();
        layoutPlugin(fullScreenPlugin, fullScreenPlugin.gogiWindowProxy);
        fullScreenPlugin = null;
   }

    /**
     * Only HARDKEYBOARDHIDDEN_YES counts as hidden; the other configuration values make this true.
     */
    public boolean isHardwareKeyboardVisible() {
        return context.getResources().getConfiguration().hardKeyboardHidden != Configuration.HARDKEYBOARDHIDDEN_YES;
    }

    /**
     * Resolves the library path to a package, then loads the class through that package's context.
     * Lookup and loading failures are logged and returned as null, so callers only ever see a
     * class or null.
     */
    public Class loadPluginClassForLib(final String pluginLib,
            final String pluginClassName) {
        // the flash plugin library in the system directory is mapped to its package directly
        String pkgName = findPackageNameForLibrary(pluginLib);
        if (pluginLib.equals("/system/lib/libflashplayer.so")) {
            pkgName = "com.adobe.flashplayer";
        }
        // Null here means the path matched no accepted package's data directory and is not the
        // fixed system library path.
        if (pkgName == null) {
            Log.d("OperaPluginManager.loadPluginClassForLib(): Unable to resolve " + pluginLib
                    + " to a plugin package name");
            return null;
        }

        try {
            return loadPluginClassForPkg(pkgName, pluginClassName);
        } catch (PackageManager.NameNotFoundException e) {
        	Log.d("OperaPluginManager.loadPluginClassForLib(): Unable to find plugin classloader for package "
                    + pkgName);
        } catch (ClassNotFoundException e) {
        	Log.d("OperaPluginManager.loadPluginClassForLib(): Unable to find plugin class "
                    + pluginClassName + " in package " + pkgName);
        }

        return null;
    }

    /**
     * Builds a context for another installed package so its class loader can load that package's
     * code. A missing package throws NameNotFoundException and a missing class throws
     * ClassNotFoundException, both to the caller.
     */
    public Class loadPluginClassForPkg(final String pluginPackageName,
                                       final String pluginClassName) throws PackageManager.NameNotFoundException, ClassNotFoundException {
        // CONTEXT_INCLUDE_CODE is needed for the returned context to carry a class loader for the
        // package's code; CONTEXT_IGNORE_SECURITY lifts the platform's restrictions on loading
        // that code.
        Context pluginContext = context.createPackageContext(
                pluginPackageName, Context.CONTEXT_INCLUDE_CODE
                | Context.CONTEXT_IGNORE_SECURITY);
        if (pluginContext == null) {
            Log.d("OperaPluginManager.loadPluginClassForPkg(): pluginContext is null");
            return null;
        }

        final ClassLoader pluginCL = pluginContext.getClassLoader();

        if (pluginCL == null) {
            Log.d("OperaPluginManager.loadPluginClassForPkg(): pluginCL is null");
            return null;
        }

        Class pluginClass = pluginCL.loadClass(pluginClassName);

        Log.d("[tid=" + Thread.currentThread().getId() + "], OperaPluginManager.loadPluginClassForPkg(): loaded plugin class "
                + pluginClass.getCanonicalName()
                + " in package " + pluginPackageName);

        return pluginClass;
    }

    /**
     * In full screen only that plugin is paused; otherwise each plugin in each proxy gets the
     * pause event. The flag ends true in every case.
     */
    public void pauseAllPlugins() {
        synchronized(windowProxies) {
            if (fullScreenPlugin != null) {
                PluginCoreNative.handlePluginPauseResumeEvent(fullScreenPlugin.pluginId, true);
                paused = true;
                return;
            }

            for (final Iterator p = windowProxies.iterator(); p.hasNext();) {
                final GogiOperaWindowProxy proxy = (GogiOperaWindowProxy) p.next();
                for (final Iterator o = proxy.plugins.iterator(); o.hasNext();) {
                    final OperaPlugin plugin = (OperaPlugin) o.next();
                    PluginCoreNative.handlePluginPauseResumeEvent(plugin.pluginId, true);
                    paused = true;
                }
            }
        }
        paused = true;
    }

    /**
     * Rebuilds the accepted plugin list from scratch and returns its library directories in
     * acceptance order. The whole rebuild runs under the list monitor, so
     * findPackageNameForLibrary and availablePluginsStatus wait for it instead of reading a
     * half-built list.
     */
    public String[] refreshPluginDirectories() {
        synchronized(pluginDirectories) {
            // Clearing first means a package that is no longer installed, or that now fails a
            // check, drops out of both lists.
            pluginDirectories.clear();
            pluginPackageInfos.clear();

            final PackageManager pm = context.getPackageManager();
            // GET_META_DATA fills serviceInfo.metaData, which the "type" check below reads.
            final List<ResolveInfo> pluginList = pm
                    .queryIntentServices(new Intent("android.webkit.PLUGIN"),
                            PackageManager.GET_SERVICES
                                    | PackageManager.GET_META_DATA);

            boolean hasFlash = false;
            for (Iterator p = pluginList.iterator(); p.hasNext();) {
                final ServiceInfo pluginService = ((ResolveInfo) p.next()).serviceInfo;
                if (pluginService == null) {
                    Log.d("Unable to load invalid plugin");
                    continue;
                }

                PackageInfo pluginPackage = null;
                try {
                    // Without GET_PERMISSIONS and GET_SIGNATURES, requestedPermissions and
                    // signatures would stay null and every package would be skipped by the checks
                    // below.
                    pluginPackage = pm.getPackageInfo(
                            pluginService.packageName,
                            PackageManager.GET_PERMISSIONS
                                    | PackageManager.GET_SIGNATURES);
                } catch (PackageManager.NameNotFoundException e) {
                	Log.d("Unable to load plugin package: "
                            + pluginService.packageName);
                    continue;
                }

                if (pluginPackage == null) {
                    continue;
                }

                final String pluginDir = pluginPackage.applicationInfo.dataDir + "/lib";

                // Directories are keyed by package data directory, so a package with several
                // plugin services is accepted once, for its first service.
                if (pluginDirectories.contains(pluginDir)) {
                    continue;
                }

                // Test that package requests the plugin permission
                boolean hasPermission = false;
                // requestedPermissions is null when a package requests no permissions, and that
                // package is treated as lacking the plugin permission.
                if (pluginPackage.requestedPermissions != null) {
                    for (String permission : pluginPackage.requestedPermissions) {
                        if ("android.webkit.permission.PLUGIN"
                                .equals(permission)) {
                            hasPermission = true;
                            break;
                        }
                    }
                }

                if (!hasPermission) {
                    continue;
                }

                // Test that package is signed with a correct signature
                if (pluginPackage.signatures == null) {
                    continue;
                }

                boolean signatureValid = false;
                // One matching signature among the package's signatures is enough.
                for (Signature sig : pluginPackage.signatures) {
                    if (expectedSignature.equals(sig)) {
                        signatureValid = true;
                        break;
                    }
                }

                if (!signatureValid) {
                	Log.d("Unable to load plugin "
                            + pluginService.packageName
                            + " without a correct signature");
                    continue;
                }

                // only support native plugins
                if (pluginService.metaData == null) {
                	Log.d("Unable to load plugin " + pluginService.packageName
                                    + " without a type");
                    continue;
                }
                final String pluginType = pluginService.metaData
                        .getString("type");
                // The comparison is exact and case-sensitive; a missing "type" key yields null and
                // is rejected here too.
                if (!"native".equals(pluginType)) {
                	Log.d("Unrecognized plugin type: " + pluginType
                            + " in plugin " + pluginService.packageName);
                    continue;
                }

                // test whether we can load the plugin class
                try {
                    // A trial load: the returned class is discarded, and only whether loading
                    // succeeds decides acceptance.
                    loadPluginClassForPkg(pluginService.packageName,
                            pluginService.name);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.d("Unable to load plugin: "
                            + pluginService.packageName);
                    continue;
                } catch (ClassNotFoundException e) {
                    Log.d("Unable to load class: " + pluginService.name
                            + " from plugin " + pluginService.packageName);
                    continue;
                }

                if (pluginService.packageName.equals("com.adobe.flashplayer")) {
                    hasFlash = true;
                }

                pluginPackageInfos.add(pluginPackage);
                pluginDirectories.add(pluginDir);
                
                Log.d("OperaPluginManager.refreshPluginPaths(): added plugin, packageName="
                        + pluginService.packageName + ", class=" + pluginService.name + ", directory=" + pluginDir);
            }

            // For example, two accepted packages, one of them the hard-coded name, give 2; that
            // package alone gives 1; no packages give 0.
            synchronized(pluginDirectories) {
                if (pluginDirectories.size() == 0) {
                    availableStatus = 0;
                } else if (hasFlash && pluginDirectories.size() == 1) {
                    availableStatus = 1;
                } else {
                    availableStatus = 2;
                }
            }
            return (String[]) pluginDirectories
                    .toArray(new String[pluginDirectories.size()]);
        }
    }

    /**
     * Creates the child view and plugin record and adds the plugin to the proxy for gogiHandle,
     * creating that proxy if needed. It lays nothing out; the next updatePluginPositions does.
     * Duplicate ids are not checked, and lookups by id return the first one registered.
     */
    public void registerPlugin(final long gogiHandle,
            final long npp, final String pluginLib,
            final View pluginView, final int reserved, final int originalX,
            final int originalY, final int originalWidth, final int originalHeight,
            final boolean visible, final int desiredScaleFactor,
            final int fixedWidth, final int fixedHeight) {

        if (pluginView == null) {
            throw new IllegalArgumentException("Trying to register pluging with null pluginView");
        }

        if (surfacesManager == null) {
            throw new IllegalArgumentException("OperaPluginSurfacesManager is null");
        }

        // A normal android view has by default 'willNotDraw' flag set to true,
        // as we always want to draw that view, here we set the flag to false.
        pluginView.setWillNotDraw(false);

        // registering the children
        final OperaPluginSurfacesManager.ChildView childView = surfacesManager
                .createChildView();
        // The child view carries the plugin's view and id so the surfaces manager can place it.
        childView.view = pluginView;
        childView.pluginId = npp;

        synchronized(windowProxies) {
            // Get the proxy
            GogiOperaWindowProxy proxy = null;
            for (final Iterator p = windowProxies.iterator(); p.hasNext();) {
                final GogiOperaWindowProxy wp = (GogiOperaWindowProxy) p.next();
                if (wp.gogiWindow == gogiHandle) {
                    proxy = wp;
                    break;
                }
            }

            // A new proxy gets its offsets, zoom and visibility from the first
            // updatePluginPositions call whose window handle matches.
            if (proxy == null) {
                proxy = new GogiOperaWindowProxy();
                proxy.gogiWindow = gogiHandle;
                windowProxies.add(proxy);
            }

            // should only create a plugin in the proxy.plugins data structure
            final OperaPlugin plugin = new OperaPlugin();
            plugin.pluginId = npp;
            plugin.originalX = originalX;
            plugin.originalY = originalY;
            plugin.originalWidth = originalWidth;
            plugin.originalHeight = originalHeight;
            plugin.fixedWidth = fixedWidth;
            plugin.fixedHeight = fixedHeight;
            plugin.isVisible = visible;
            plugin.needsLayout = true;
            plugin.childView = childView;
            plugin.gogiWindowProxy = proxy;
            findPackageNameForLibrary(pluginLib);

            // needsLayout and needsFixedSize start true, so the next updatePluginPositions lays this
            // plugin out even if the window did not move.
            plugin.needsFixedSize = true;

            // This back reference lets code holding only the child view reach the plugin's state.
            childView.plugin = plugin;
            plugin.computePluginSize();
            plugin.setScaleFactor(desiredScaleFactor);
            proxy.plugins.add(plugin);
        }
    }

    /**
     * visible > 0 gives focus to plugin npp; otherwise focus is cleared. Another plugin must give
     * up focus first, or this throws. If A holds focus, a request from B throws, while A with
     * visible 0 clears it. An unknown npp gives a null plugin, which throws while any plugin holds
     * focus.
     */
    public void requestFocusForPlugin(final long npp, final int visible) {
         // Looked up before focusLock is taken: detachPlugin takes windowProxies, then focusLock.
         final OperaPlugin plugin = getOperaPluginFromNPP(npp, 0);
         synchronized (focusLock) {

            if (plugin != focusedPlugin && focusedPlugin != null) {
                throw new IllegalStateException(
                        "Requesting new focus but previous focused plugin didn't receive kill focus");
            }
            focusedPlugin = visible > 0 ? plugin : null;
            if (focusedPlugin != null) {
                //reinitialize focusLostSent
                focusLostSent = false;
            }
        }
    }

    /**
     * Converts page coordinates to screen coordinates: original * breamZoom / scaleFactor +
     * offset. For example, originalX 100, breamZoom 150, scaleFactor 100 and offsetX 20 give x =
     * 170. A zero scaleFactor would throw ArithmeticException. It runs on the caller's thread and
     * posts view changes to the group's thread.
     */
    private static void layoutPlugin(final OperaPlugin plugin,
            final GogiOperaWindowProxy proxy) {
        plugin.x = (plugin.originalX * proxy.breamZoom) / plugin.scaleFactor + proxy.offsetX;
        plugin.y = (plugin.originalY * proxy.breamZoom) / plugin.scaleFactor + proxy.offsetY;
        plugin.width = (plugin.originalWidth * proxy.breamZoom) / plugin.scaleFactor;
        plugin.height = (plugin.originalHeight * proxy.breamZoom) / plugin.scaleFactor;
        // Clearing needsLayout keeps updatePluginPositions from laying this plugin out again until
        // something sets it.
        plugin.needsLayout = false;
        // Full-screen plugins keep the new geometry but skip visibility and attachment, since
        // their view is held by the full-screen surface.
        if (!plugin.isFullscreen) {
            final Display display = CommonUtils.getActivity().getWindowManager()
                    .getDefaultDisplay();
            final int screenWidth = display.getWidth();
            final int screenHeight = display.getHeight();
            // Off screen means entirely outside the display. For example, x -200 with width 150
            // has a right edge at -50, which is below 0, so the plugin is off screen.
            final boolean offscreen = plugin.x + plugin.width < 0
                    || plugin.y + plugin.height < 0 || plugin.x >= screenWidth
                    || plugin.y >= screenHeight;
            final boolean attached = proxy.visible && plugin.isVisible;
            if (offscreen) {
                // Parks the plugin so that x + width and y + height both equal 1. With width 150,
                // x becomes -149.
                plugin.x = 1 - plugin.width;
                plugin.y = 1 - plugin.height;
            }
            // isPaused records that the hidden notice was sent, so notices go out only on a
            // change. A true argument marks the plugin hidden and false marks it shown again, so
            // repeated layouts of an unchanged plugin send nothing.
            if (plugin.isPaused) {
                if (!offscreen && attached) {
                    PluginCoreNative.handlePluginVisibilityEvent(plugin.pluginId, false);
                    plugin.isPaused = false;
                }
            } else if (offscreen || !attached) {
                PluginCoreNative.handlePluginVisibilityEvent(plugin.pluginId, true);
                plugin.isPaused = true;
            }
            // A plugin is attached only when both its window and the plugin itself are visible.
            // The geometry is copied into the child view first, because the posted LayoutTask
            // reads those fields later on the group's thread.
            if (attached) {
                final OperaPluginSurfacesManager.ChildView childView = plugin.childView;
                if (childView.view == null) {
                    Log.d("OPSM", "Trying to attach child where mView is null");
                } else {
                    childView.left = plugin.x;
                    childView.top = plugin.y;
                    childView.childWidth = plugin.width;
                    childView.childHeight = plugin.height;
                    // attach the child on the UI thread of its surfaces group
                    childView.owner.surfacesGroup.post(
                            new OperaPluginSurfacesManager.ChildView.LayoutTask(childView));
                }
            } else {
                plugin.childView.removeFromGroup();
            }
        }
    }

    /**
     * Mirrors pauseAllPlugins: in full screen only that plugin resumes; otherwise each plugin is
     * resumed. The flag ends false either way.
     */
    public void resumeAllPlugins() {
        synchronized(windowProxies) {
            if (fullScreenPlugin != null) {
                PluginCoreNative.handlePluginPauseResumeEvent(fullScreenPlugin.pluginId, false);
                paused = false;
                return;
            }

            for (final Iterator p = windowProxies.iterator(); p.hasNext();) {
                final GogiOperaWindowProxy proxy = (GogiOperaWindowProxy) p.next();
                for (final Iterator o = proxy.plugins.iterator(); o.hasNext();) {
                    final OperaPlugin plugin = (OperaPlugin) o.next();
                    PluginCoreNative.handlePluginPauseResumeEvent(plugin.pluginId, false);
                    paused = false;
                }
            }
        }
        paused = false;
    }

    /**
     * Unions the child view rectangles of visible plugins in visible windows. These are the values
     * last copied by layoutPlugin, not plugin.x and plugin.y, so plugins marked for layout but not
     * yet laid out still report their old place.
     */
    public Region screenRegionOccupiedByPlugins() {
        final Region result = new Region();
        synchronized(windowProxies) {
            for (final Iterator p = windowProxies.iterator(); p.hasNext();) {
                final GogiOperaWindowProxy proxy = (GogiOperaWindowProxy) p.next();
                if (!proxy.visible) {
                    continue;
                }
                for (final Iterator o = proxy.plugins.iterator(); o.hasNext();) {
                    final OperaPlugin plugin = (OperaPlugin) o.next();
                    if (!plugin.isVisible) {
                        continue;
                    }
                    final int left = plugin.childView.left;
                    final int top = plugin.childView.top;
                    final int right = left + plugin.childView.childWidth;
                    final int bottom = top + plugin.childView.childHeight;
                    result.union(new Rect(left, top, right, bottom));
                }
            }
        }
        return result;
    }

    /**
     * Does nothing while another plugin is full screen, when no surfaces manager is set, or for an
     * unknown id. The child view is removed from its page group before being handed to the
     * full-screen surface.
     */
    public void showFullScreenPlugin(final long npp) {
        final OperaPlugin plugin = getOperaPluginFromNPP(npp, 0);
        if (surfacesManager == null || fullScreenPlugin != null
                || plugin == null) {
            return;
        }

        plugin.isFullscreen = true;
        plugin.childView.removeFromGroup();
        surfacesManager.showFullscreen(plugin.childView);
        fullScreenPlugin = plugin;
    }

    /**
     * Records new page geometry and visibility, looking the plugin up in every window, and sets
     * needsLayout so the next updatePluginPositions applies it. needsFixedSize is raised only when
     * the fixed size differs; for example 0x0 changing to 320x240 raises it.
     */
    public void updatePlugin(final long gogiHandle,
            final long npp, final int originalX, final int originalY,
            final int originalWidth, final int originalHeight,
            final boolean visible, final int desiredScaleFactor,
            final int fixedWidth, final int fixedHeight) {
        final OperaPlugin plugin = getOperaPluginFromNPP(npp, 0);
        if (plugin == null) {
            Log.d("PluginManager", "    OperaPlugin NOT FOUND!");
            return;
        }
        plugin.originalX = originalX;
        plugin.originalY = originalY;
        plugin.originalWidth = originalWidth;
        plugin.originalHeight = originalHeight;
        plugin.isVisible = visible;
        plugin.needsLayout = true;
        plugin.computePluginSize();
        plugin.setScaleFactor(desiredScaleFactor);
        if (plugin.fixedWidth != fixedWidth
                || plugin.fixedHeight != fixedHeight) {
            plugin.fixedWidth = fixedWidth;
            plugin.fixedHeight = fixedHeight;
            plugin.needsFixedSize = true;
        }
    }

    /**
     * Returns the screen region the plugins now cover, and caches it in pluginScreenRegion.
     */
    public Region updatePluginPositions(final GogiWindowPosition inputPos) {
        boolean relayoutAll;
        // With a null position, each window's visibility is polled. All of its plugins are relaid
        // when visibility flips; otherwise only plugins flagged by needsLayout are relaid.
        if (inputPos == null) { // no new position, only refresh window visibility
            synchronized(windowProxies) {
                for (final Iterator p = windowProxies.iterator(); p.hasNext();) {
                    final GogiOperaWindowProxy proxy = (GogiOperaWindowProxy) p
                            .next();
                    // breamWindow was stored by an earlier call that had a position for this
                    // window.
                    final boolean visible = BreamNative.isGogiWindowVisible(proxy.breamWindow);
                    final boolean windowChanged = proxy.visible != visible;

                    proxy.visible = visible;

                    // A window that stays hidden is skipped entirely; its plugins keep needsLayout
                    // set until the window shows again.
                    if (!visible && !windowChanged) {
                        // window stays hidden
                        continue;
                    }
                    for (final Iterator o = proxy.plugins.iterator(); o.hasNext();) {
                        final OperaPlugin plugin = (OperaPlugin) o.next();
                        if (!windowChanged && !plugin.needsLayout) {
                            continue;
                        }
                        layoutPlugin(plugin, proxy);
                    }
                }
            }
        } else {
            synchronized(windowProxies) {
                for (final Iterator p = windowProxies.iterator(); p.hasNext();) {
                    final GogiOperaWindowProxy proxy = (GogiOperaWindowProxy) p.next();
                    GogiWindowPosition matchedPos = null;
                    if (inputPos != null && inputPos.gogiWindow == proxy.gogiWindow) {
                        proxy.breamWindow = inputPos.breamWindow;
                        matchedPos = inputPos;
                    }
                    if (matchedPos != null) {
                        //found
                        relayoutAll = proxy.offsetX != matchedPos.offsetX
                                || proxy.offsetY != matchedPos.offsetY
                                || proxy.breamZoom != matchedPos.breamZoom
                                || proxy.gogiZoom != matchedPos.gogiZoom
                                || !proxy.visible;
                        proxy.offsetX = matchedPos.offsetX;
                        proxy.offsetY = matchedPos.offsetY;
                        proxy.breamZoom = matchedPos.breamZoom;
                        proxy.gogiZoom = matchedPos.gogiZoom;
                        proxy.visible = true;
                        for (final Iterator o = proxy.plugins.iterator(); o.hasNext();) {
                            final OperaPlugin plugin = (OperaPlugin) o.next();
                            if (!relayoutAll && !plugin.needsLayout) {
                                continue;
                            }
                            layoutPlugin(plugin, proxy);
                        }
                    } else {
                        //not found
                        if (proxy.visible) {
                            proxy.visible = false;
                            for (final Iterator x = proxy.plugins.iterator(); 
                                    x.hasNext();) {
                                final OperaPlugin plugin = (OperaPlugin) x.next();
                                layoutPlugin(plugin, proxy);
                            }
                        }
                    }
                }
            }
        }
        pluginScreenRegion = screenRegionOccupiedByPlugins();
        return pluginScreenRegion;
    }

    /**
     * Stores the caller's region object as it is, under focusLock, so the key and touch paths see
     * either the old or the new region.
     */
    public void updateVisibleGogiRegion(final Region screenRegion) {
        synchronized (focusLock) {
            visibleGogiRegion = screenRegion;
        }
    }

    /**
     * Toggles play and pause on the singleton when a media button broadcast arrives. If the
     * singleton does not exist yet, the current activity from CommonUtils serves as its context.
     */
    public static class MediaButtonIntentRec extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Intent.ACTION_MEDIA_BUTTON.equals(action))
                return;
            KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null)
                return;
            Log.d("PluginManager", "Media button action received, key code: " + event.getKeyCode());
            int keyAction = event.getAction();
            // Only the key-down half of a press toggles; otherwise the down and up broadcasts of
            // one press would pause and then resume again.
            if (KeyEvent.ACTION_DOWN == keyAction) {
                switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_HEADSETHOOK:
                    OperaPluginManager.getInstance(CommonUtils.getActivity())
                            .handlePlayPauseEvent();
                    break;
                default:
                    break;
                }
            }
        }
    }
}
