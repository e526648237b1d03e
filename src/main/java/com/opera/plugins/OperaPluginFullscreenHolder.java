package com.opera.plugins;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.opera.common.CommonUtils;

/**
 * Shows one plugin's view in a fullscreen dialog: construction saves the activity orientation and
 * forces landscape, while back, non-system keys and touches go to the plugin manager or native
 * code. onStop detaches the view, restores the orientation and reports the exit to native code.
 */
class OperaPluginFullscreenHolder extends Dialog {
    private final long pluginId;
    private View contentView;
    private int savedOrientation = 0;

    OperaPluginFullscreenHolder(Context context, long pluginId) {
        super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
        this.pluginId = pluginId;
        // Read before the landscape request below, or the value restored in onStop would already
        // be landscape.
        savedOrientation = CommonUtils.getActivity().getRequestedOrientation();
        CommonUtils.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    public void onBackPressed() {
        // Back does not dismiss the dialog itself; the manager is asked to hide this plugin's
        // fullscreen view.
        OperaPluginManager.getInstance(null).hideFullScreenPlugin(pluginId);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // System keys keep the dialog's default handling; all others go to the plugin, whose
        // result decides whether the key is consumed.
        return event.isSystem() ? super.onKeyDown(keyCode, event) : OperaPluginManager.getInstance(null).handleDirectKeyEventByPlugin(pluginId, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return event.isSystem() ? super.onKeyUp(keyCode, event) : OperaPluginManager.getInstance(null).handleDirectKeyEventByPlugin(pluginId, event);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Detaching lets the same view be added to another parent later, which Android refuses
        // while it still has one.
        if (contentView != null && contentView.getParent() != null) {
            ((ViewGroup) contentView.getParent()).removeView(contentView);
        }
        CommonUtils.getActivity().setRequestedOrientation(savedOrientation);
        PluginCoreNative.handlePluginExitFullscreen(pluginId);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Coordinates are truncated to whole pixels, and the event is always consumed.
        int x = (int) event.getX();
        int y = (int) event.getY();
        int action = event.getAction();
        PluginCoreNative.handlePluginFullscreenTouchEvent(pluginId, x, y, action);
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        return true;
    }

    @Override
    public void setContentView(View view) {
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The surface buffer follows the view's layout size instead of any fixed size set earlier.
        if (view instanceof SurfaceView) {
            ((SurfaceView) view).getHolder().setSizeFromLayout();
        }
        super.setContentView(view);
        contentView = view;
    }
}
