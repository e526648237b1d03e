package com.opera.plugins;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.opera.bream.OperaSwView;
import com.opera.common.Log;

/**
 * Hosts plugin surfaces in an absolute layout: the constructor records itself as the shared
 * instance, creates the surfaces manager and adds a hidden text input. reorderSurfaces moves the
 * main software view to the end of this group's children after a short delay.
 */
public class OperaPluginSurfacesGroup extends AbsoluteLayout {

    private static OperaPluginSurfacesGroup instance = null;
    private OperaPluginTextInput m_textInput = null;
    /**
     * Set when a reorder is scheduled and cleared by finishOrderingRunnable one second after that
     * reorder runs, so calls in between are ignored.
     */
    public boolean reorderPending = false;
    Runnable finishOrderingRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d("OPSG", "m_runnableFinishOrderingSurfaces completed");
            reorderPending = false;
        }
    };

    public OperaPluginSurfacesGroup(Context context, AttributeSet attrs) {
        super(context, attrs);

        instance = this;
        new OperaPluginSurfacesManager(this);
        m_textInput = new OperaPluginTextInput(context);
        addView(m_textInput);
        // A 100 by 20 box at -10000, -10000 keeps the input far outside the visible area.
        m_textInput.setLayoutParams(new AbsoluteLayout.LayoutParams(100, 20, -10000, -10000));
        m_textInput.setVisibility(View.INVISIBLE);
    }

    public static final OperaPluginSurfacesGroup getInstance() {
        return instance;
    }

    public final void reorderSurfaces() {
        Log.d("OPSG", String.format("reorderSurfaces() %b", reorderPending));
        // Without a handler, meaning the group is not attached, the request is dropped and the
        // flag stays false.
        if (!reorderPending && getHandler() != null) {
            reorderPending = true;
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d("OPSG", "Hiding OperaSwView...");
                    SurfaceView sv = OperaSwView.getInstance();
                    sv.setVisibility(GONE);

                    ((ViewGroup) sv.getParent()).removeView(sv);
                    // Removing and then adding the view places it last in this group's child
                    // order.
                    getInstance().addView(sv);
                    sv.setVisibility(VISIBLE);

                    // The view's own queue keeps the runnable if the group was detached meanwhile.
                    postDelayed(finishOrderingRunnable, 1000);
                    Log.d("OPSG", "Showing OperaSwView...DONE!");
                }
            }, 50);
        }
    }

    public final OperaPluginTextInput getTextInput() {
        return m_textInput;
    }

    /**
     * Surface that fills itself with a light grey colour whenever it changes.
     */
    static class BackgroundSurface extends SurfaceView implements SurfaceHolder.Callback {

        protected BackgroundSurface() {
            super(null);
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // lockCanvas returns null when the surface cannot be drawn, for example before it
            // exists, and then nothing is drawn.
            Canvas c = holder.lockCanvas();
            if (c != null) {
                // SRC mode replaces every pixel instead of blending, so earlier content does not
                // show through.
                c.drawColor(0xffeeeeee, PorterDuff.Mode.SRC);
                holder.unlockCanvasAndPost(c);
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }
    }
}
