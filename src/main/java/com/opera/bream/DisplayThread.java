/*
 * Runs the rendering loop on its own thread. execute initializes the native display, picks
 * ARGB_8888 or RGB_565 from the native 32-bit setting and checks for the native surface API.
 * onFinished then sleeps until requestPaint, requestMessages or a real size change from setSize
 * wakes it, and handles pending messages, then the resize, then the paint, in that order. Painting
 * either hands the Surface to native code or lets native code fill a pixel-locked Bitmap that is
 * then copied onto the SurfaceHolder canvas.
 */
package com.opera.bream;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Process;
import android.view.SurfaceHolder;

import com.opera.Opera;
import com.opera.common.CommonUtils;
import com.opera.common.Log;
import com.opera.common.OperaException;
import com.opera.plugins.GogiWindowPosition;
import com.opera.plugins.OperaPluginManager;

public class DisplayThread extends OperaThread
{
	/**
	 * Together with nativeSurfaceLock, selects the paint path: both true means native painting
	 * straight onto the Surface, otherwise the Bitmap copy path.
	 */
	private boolean nativeSurfaceApi = false;
	private static boolean nativeSurfaceLock = true;

	private OperaPluginManager pluginManager = null;
	private Paint paint = null;

	/**
	 * Guards surfaceHolder, surfaceReady, surfaceWidth and surfaceHeight, which setSurfaceAndSize
	 * and setSurfaceState change while this thread may be painting.
	 */
	private Object lock = new Object();
	private SurfaceHolder surfaceHolder = null;
	private boolean surfaceReady = false;
	private int surfaceWidth = 0;
	private int surfaceHeight = 0;

	/**
	 * These flags, messagesPending and the requested width and height are only read or written
	 * while holding this object's monitor.
	 */
	private boolean paintPending = false;
	private boolean sizeChanged = false;
	private int width = 0;
	private int height = 0;
	private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888; // default value
	private boolean messagesPending = false;

	/**
	 * 0 means no locked pixels, and paintBreamToScreen then draws nothing.
	 */
	private int bitmapLock = 0;
	private Bitmap bitmap = null;
	private Boolean activityNotified = false;
	
	/**
	 * Returns false and draws nothing when the surface is not ready or has a zero size, when no
	 * Bitmap is locked, when the native paint fails or when no canvas can be locked; onFinished
	 * then skips the plugin updates.
	 */
	private boolean paintBreamToScreen()
	{
		boolean result = true;
		
		synchronized (lock) {
			if (!surfaceReady ||
					surfaceWidth == 0 ||
					surfaceHeight == 0 ||
					surfaceHolder == null)
			{
				Log.d("OPERA_DT", String.format("[tid=%d] paintBreamToScreen(): surface not available",
				Thread.currentThread().getId()));
				result = false;
			}
			else if (bitmap == null || bitmapLock == 0)
			{
				Log.d("OPERA_DT", String.format("[tid=%d] paintBreamToScreen(): bitmap not available",
				Thread.currentThread().getId()));
				result = false;
			}
			else
			{
				if (BreamNative.paint(bitmapLock) == 0)
				{
					Log.d("OPERA_DT", String.format("[tid=%d] BreamNative.paint FAILED",
					Thread.currentThread().getId()));
					result = false;
				}
				else
				{
					Canvas canvas = surfaceHolder.lockCanvas(null);
					if (canvas == null)
					{
						Log.d("OPERA_DT", String.format("[tid=%d] lockCanvas FAILED",
								Thread.currentThread().getId()));
						result = false;
					}
					else
					{
						// Copies only the area both sizes cover: a 480x800 Bitmap on a 480x760
						// surface gives a source and destination rectangle of 0,0 to 480,760.
						Rect srcRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
						srcRect.intersect(0, 0, surfaceWidth, surfaceHeight);
	
						// The SRC transfer mode replaces surface pixels, alpha included, instead
						// of blending them; an RGB_565 Bitmap has no alpha, so no Paint is passed
						// for it.
						canvas.drawBitmap(bitmap, srcRect, srcRect, bitmapConfig == Bitmap.Config.RGB_565 ? null : paint);
						surfaceHolder.unlockCanvasAndPost(canvas);
					}
				}
			}
		} // synchronized

		return result;
	}
	
	/**
	 * Repeating the current size neither sets sizeChanged nor wakes the loop, so calling
	 * setSize(480, 800) twice causes only one resize.
	 */
	public final synchronized void setSize(int width, int height) {
		if (this.width != width || this.height != height) {
			sizeChanged = true;
			
			this.width = width;
			this.height = height;
			notifyAll();
		}
	}
	
	public final void setSurfaceAndSize(SurfaceHolder surfaceHolder, int surfaceWidth, int surfaceHeight) {
		synchronized (lock) {
			this.surfaceHolder = surfaceHolder;
			this.surfaceWidth = surfaceWidth;
			this.surfaceHeight = surfaceHeight;
		}
	}
	
	public final void setSurfaceState(SurfaceHolder surfaceHolder, boolean surfaceReady) {
		synchronized (lock) {
			this.surfaceHolder = surfaceHolder;
			this.surfaceReady = surfaceReady;
		}
	}
	
	@Override
	protected final void onExit() {
		// Cleanup and finishing the activity are posted to the main thread's handler rather than
		// run on this thread.
		ThreadContainer.GetInstance().getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				Log.d("Cleaner:Bream.clean()");
				Bream.clean();
				CommonUtils.getActivity().finish();
			}
		});
	}
	
	@Override
	protected final void execute() throws OperaException.Native {

		Process.setThreadPriority(Process.THREAD_PRIORITY_MORE_FAVORABLE);
		
		OperaException.throwIfNativeError(BreamNative.displayThreadInit(), "displayThreadInit()");
		
		boolean is32bitIntegrationEnabled = BreamNative.is32bitIntegrationEnabled();
		bitmapConfig = (is32bitIntegrationEnabled) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
		Log.i("OPERA_DT", "32 bit bream integration is " + (is32bitIntegrationEnabled ? "enabled" : "disabled"));
		
		nativeSurfaceApi = BreamNative.canUseNativeSurfaceAPI();
		Log.i("OPERA_DT", "Native surface API: " + (nativeSurfaceApi ? "available" : "not available"));
		Log.i("OPERA_DT", String.format("FEATURE_NATIVE_SURFACE_LOCK = %b", nativeSurfaceLock));
		
		pluginManager = OperaPluginManager.getInstance(null);
		
        paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
	}
	
	@Override
	protected final void onFinished() {
		while (true) {
			boolean paint;
			boolean messages;
			boolean resize;
			int myWidth;
			int myHeight;
			
			synchronized(this) {
				
				// Waits until any request flag or the inherited signaled flag is set; a signal
				// ends the loop before any pending work is handled.
				while (!paintPending && !messagesPending && !sizeChanged &&
						!signaled) {
					
					try
					{
						wait();
					} catch (InterruptedException exception) {}
				}
				
				if (signaled) {
					
					break;
				}
				
				waitWhilePaused();
				
				// The flags are copied and cleared under the monitor, so a request arriving while
				// the work below runs sets them again and causes another pass, while several
				// requests made before the wake-up merge into one pass.
				paint = paintPending;
				messages = messagesPending;
				resize = sizeChanged;
				myWidth = width;
				myHeight = height;
				
				paintPending = false;
				messagesPending = false;
				sizeChanged = false;
			}
			
			if(messages) {
				BreamNative.handlePendingDisplayMessages();
			}
			if (resize) {
				// On the surface path only the native side learns the new size; on the Bitmap path
				// a new Bitmap is created only when the dimensions really differ.
				if (nativeSurfaceLock && nativeSurfaceApi) {
					
					BreamNative.resize(myWidth, myHeight);
				}
				else if (bitmap == null || 
						bitmap.getWidth() != myWidth || 
						bitmap.getHeight() != myHeight) {
					
					// The old Bitmap's pixels are unlocked before it is replaced.
					if (bitmap != null) BreamNative.unlockBitmapPixels(bitmap);

					bitmap = Bitmap.createBitmap(myWidth, myHeight, bitmapConfig);
					if (bitmap == null)
					{
						// A bitmapLock of 0 makes paintBreamToScreen refuse to draw until a later
						// resize succeeds.
						bitmapLock = 0;
						Log.d("OPERA_DT", String.format("[tid=%d] createBitmap FAILED",
								Thread.currentThread().getId()));
					}
					else
					{
						bitmapLock = BreamNative.lockBitmapPixels(bitmap);
						if (bitmapLock == 0)
						{
							Log.d("OPERA_DT", String.format("[tid=%d] lockBitmapPixels FAILED",
									Thread.currentThread().getId()));
						}
						
						BreamNative.resize(myWidth, myHeight);
					}
				}
			}
			
			if (paint) {
				boolean isPluginRegistered = pluginManager.anyPluginRegistered();
				BreamNative.enablePluginVisibleArea(isPluginRegistered);
				
                // Once the first paint has happened, activityNotified short-circuits the native
                // running check.
                final boolean breamRunning = activityNotified || BreamNative.isBreamRunning();
				boolean paintOk = false;
				if (!breamRunning)
				{
					// Nothing is painted until Bream is running.
				}
				else
				{
					if (nativeSurfaceLock && nativeSurfaceApi) {
						// Under the lock that setSurfaceState takes, so the surface is not
						// replaced or destroyed during the paint.
						synchronized (lock) {
							SurfaceHolder holder = surfaceHolder;

							if (nativeSurfaceLock && nativeSurfaceApi) {
								if (surfaceReady) {
									BreamNative.paintOnSurface(holder.getSurface());
								}
								paintOk = true;
							}
						}
					}
					else {
						paintOk = paintBreamToScreen();
					}

					// Hide the splash screen once, after the first paint.
					if (!activityNotified) {
						Opera opera = (Opera)CommonUtils.getActivity();
						opera.hideSplash();
						activityNotified = true;
					}
				}

				// Plugin positions and the visible area are updated only after a successful paint
				// while a plugin is registered.
				if (isPluginRegistered && paintOk) {
					GogiWindowPosition position = BreamNative.getActiveGogiWindowPosition();

					pluginManager.updatePluginPositions(position);
					pluginManager.updateVisibleGogiRegion(BreamNative.getPluginVisibleArea());
				}
			}
		}
	}
	
	/**
	 * Sets a flag and wakes the loop; requestPaint below works the same way for painting.
	 */
	public final synchronized void requestMessages() {
		messagesPending = true;
		notifyAll();
	}

	public final synchronized void requestPaint() {

		paintPending = true;
		notifyAll();
	}

}
