package com.opera.plugins;

import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Surface that fills itself with a light grey colour whenever it changes.
 */
class OperaPluginSurfacesGroup$BackgroundSurface extends SurfaceView implements SurfaceHolder.Callback {

	protected OperaPluginSurfacesGroup$BackgroundSurface() {
		super(null);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// lockCanvas can return null when the surface is not ready, and drawing is then skipped.
		Canvas c = holder.lockCanvas();
		if (c != null) {
			// SRC replaces pixels including alpha, so the whole surface becomes opaque grey.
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
