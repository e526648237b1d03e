/*
 * Listens for package install and removal broadcasts and asks the native plugin core to reload
 * every plugin when the change can affect them. The receiver reads OperaPluginManager's
 * pluginPackageInfos while holding the pluginDirectories monitor, so it relies on the manager
 * guarding that list with that lock. reloadAllPlugins is the only action it ever takes, and at
 * most once per broadcast.
 */
package com.opera.plugins;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.opera.common.Log;

import java.util.Iterator;

/**
 * Triggers a reload of all plugins when a package is added or removed and that package matters to
 * plugins.
 */
class PackageNotificationReceiver extends BroadcastReceiver {
      private OperaPluginManager manager;

      PackageNotificationReceiver(OperaPluginManager manager) {
    	    this.manager = manager;
      }

      @Override
      public void onReceive(Context context, Intent intent) {
         // Logs the thread id and the whole intent before any filtering, so every broadcast shows
         // in the log even when it is then ignored.
         Log.d("PluginManager", String.format("[tid=%d] MyReceiver.onReceive: %s", new Object[]{Long.valueOf(Thread.currentThread().getId()), intent.toString()}));
         PackageManager pm = context.getPackageManager();
         // The data string has the form "package:<name>". Dropping the scheme plus the colon gives
         // the name, e.g. "package:com.example.app" becomes "com.example.app".
         String pkgName = intent.getDataString().substring(intent.getScheme().length() + 1);
         // A removal matters only if the package is one of the accepted plugins. The lists are
         // read under the same lock that refreshPluginDirectories holds.
         if("android.intent.action.PACKAGE_REMOVED".equals(intent.getAction())) 
         synchronized(manager.pluginDirectories) {
            // The break after the first name match means a package listed more than once still
            // causes only one reload.
            Iterator it = manager.pluginPackageInfos.iterator();

            while(it.hasNext()) {
               PackageInfo pkgInfo = (PackageInfo)it.next();
               if(pkgInfo.packageName.equals(pkgName)) {
                  PluginCoreNative.reloadAllPlugins();
                  break;
               }
            }
         } else {
            PackageInfo pluginPackage = null;

            try {
               // A package that is not found leaves this null and the event is ignored.
               pluginPackage = pm.getPackageInfo(pkgName, PackageManager.GET_PERMISSIONS);
            } catch (PackageManager.NameNotFoundException e) {
               ;
            }

            // A package that requests no permissions has a null array and is ignored the same way
            // as one that is not found.
            if(pluginPackage == null || pluginPackage.requestedPermissions == null) {
               return;
            }

            String[] permissions = pluginPackage.requestedPermissions;
            int count = permissions.length;

            // Any added package that requests the plugin permission triggers a reload. Signature
            // and type are not checked here.
            for(int index = 0; index < count; ++index) {
               String permission = permissions[index];
               if("android.webkit.permission.PLUGIN".equals(permission)) {
                  PluginCoreNative.reloadAllPlugins();
                  break;
               }
            }
         }

      }
   }
