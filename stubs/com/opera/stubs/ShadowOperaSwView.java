package com.opera.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import com.opera.bream.OperaSwView;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the device's surface behind the app's OperaSwView (the window system's buffer),
 * which Robolectric does not have: its own holder answers lockCanvas with null, so no paint would
 * reach a screen. This holder hands out a Canvas over a bitmap of the view's size, and
 * unlockCanvasAndPost takes it back. (A shadow of SurfaceView itself would clash with
 * Robolectric's shadow of VideoView.)
 */
@Implements(OperaSwView.class)
public class ShadowOperaSwView extends ShadowSurfaceView {
    @RealObject private OperaSwView view;

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        private Bitmap screen;

        @Override public Canvas lockCanvas() {
            return lockCanvas(null);
        }

        // The dirty rectangle is ignored and the canvas always covers the whole bitmap, unlike
        // Android, where lockCanvas(dirty) clips drawing to that area.
        @Override public Canvas lockCanvas(Rect dirty) {
            if (screen == null || screen.getWidth() != view.getWidth() || screen.getHeight() != view.getHeight())
                screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            return new Canvas(screen);
        }
    };

    /** Called for SurfaceView.getHolder(), which Robolectric's ShadowSurfaceView implements. */
    @Override protected SurfaceHolder getHolder() {
        return holder;
    }
}
