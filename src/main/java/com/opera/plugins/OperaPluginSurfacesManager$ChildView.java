package com.opera.plugins;

import android.view.View;

import com.opera.common.Log;

class OperaPluginSurfacesManager$ChildView {
        public int left, top, childWidth, childHeight;
        final OperaPluginSurfacesManager owner;
        public OperaPlugin plugin;
        public View view;
        public long pluginId;

        OperaPluginSurfacesManager$ChildView(OperaPluginSurfacesManager m) {
            owner = m;
        }

        /**
         * Removal is posted to the group so it runs on its thread, once the group is attached if
         * it is not; a null view is only logged.
         */
        public final void removeFromGroup() {
            if (view == null)
                Log.d("OPSM", "Trying to remove child where mView is null");
            else
                owner.surfacesGroup.post(new OperaPluginSurfacesManager$ChildView$2(this));
        }
    }
