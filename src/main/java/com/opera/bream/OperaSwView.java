/*
 * Provides the browser's main SurfaceView and registers it as the OperaView singleton. Surface
 * lifecycle callbacks hand the holder to the native side and to the display thread taken from
 * ThreadContainer. Key, touch and trackball input goes to AndroidEventWrapper once the first size
 * change has set it up. Each size change recomputes the usable height from the display size, the
 * status bar and the gap below the visible frame. It then reports the keyboard state to
 * NativeInput and resizes the display thread.
 */
package com.opera.bream;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import com.opera.common.CommonUtils;
import com.opera.plugins.OperaPluginSurfacesManager;

public class OperaSwView extends SurfaceView implements SurfaceHolder.Callback, OperaView
{

  /**
   * Holds the most recently constructed view and is null before any is built.
   */
  private static OperaSwView instance = null;
  public OperaSwView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    surfaceHolder = getHolder();
    surfaceHolder.addCallback(this);
    // Uses 32-bit pixels when the native 32-bit integration is enabled, otherwise 16-bit RGB565.
    surfaceHolder.setFormat( BreamNative.is32bitIntegrationEnabled() ? 
        PixelFormat.RGBA_8888 : PixelFormat.RGB_565 );
    OperaPluginSurfacesManager.reflection_setZOrderMediaOverlay( this, true );
    instance         = this;
    // Content reaches the surface through the display thread, so onDraw is skipped.
    setWillNotDraw( true );
  }

  public static OperaSwView getInstance() {
    return instance;
  }
  
  public final synchronized DisplayThread getDisplayThread() {
    return ThreadContainer.GetInstance().getDisplayThread();
  }
  @Override
  public final void handleMessage( int ms ) {
    // A delay of 0 requests messages at once on the calling thread. A positive delay posts the
    // request to the view's handler after that many milliseconds.
    if( ms == 0 )
      getDisplayThread().requestMessages();
    else
      this.postDelayed( new Runnable() {
        @Override
        public void run() { getDisplayThread().requestMessages(); }
      }, ms );
  }
  @Override
  public final void requestPaint() {
    getDisplayThread().requestPaint();
  }
  @Override
  public final int getViewWidth() {
    return getWidth();
  }
  @Override
  public final int getViewHeight() {
    return getHeight();
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Back-key down sets the context-menu flag and the matching key up clears it.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
        NativeInput.getInstance().setInContextMenu(true);
    }
    // Until the first onSizeChanged sets eventWrapper, key downs are reported as consumed and
    // never reach the wrapper.
    return eventWrapper != null ? AndroidEventWrapper.onKeyDown(keyCode, event) : true;
  }
  
  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
        NativeInput.getInstance().setInContextMenu(false);
    }
    boolean eventHandled = eventWrapper != null ? AndroidEventWrapper.onKeyUp(keyCode, event) : false;
    // Key ups the wrapper does not handle fall back to the default SurfaceView handling.
    return !eventHandled ? super.onKeyUp(keyCode, event) : eventHandled;
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh)
  {
    super.onSizeChanged(w, h, oldw, oldh);
    // The first size change registers the view with Bream and makes it focusable, only once.
    if (!initialized) 
    {
      Bream.setView( this );
      Bream.setTopView( this );
      setFocusable(true);
      setFocusableInTouchMode(true);
      eventWrapper = AndroidEventWrapper.getInstance();
      initialized = true;
    }

    WindowManager wm = (WindowManager) getContext().getSystemService( Context.WINDOW_SERVICE );
    Display display = wm.getDefaultDisplay();
    int dwidth  = display.getWidth();
    int dheight = display.getHeight();

    final View content = CommonUtils.getActivity().getWindow().getDecorView();
    Rect rect = new Rect();
    content.getWindowVisibleDisplayFrame(rect);
    // rect.top is the status-bar height, and keyboardPos is the number of display pixels below the
    // visible frame.
    int statusHeight = rect.top;
    int keyboardPos = dheight - rect.bottom;

    int height;
    int keyboardHeight;
    if( !BreamNative.fullScreen )
    {
      // check if it's landscape or portrait mode
      if (dwidth > dheight) {
          // A bottom gap under 100 px is stored as a fixed reservation, and a larger gap (the soft
          // keyboard) leaves the stored value unchanged. For example, with dheight 800, status 25
          // and gap 40, the height is 735, and it stays 735 when a 300 px keyboard later appears.
          if (keyboardPos < 100)
              landscapeKeyboardHeight = keyboardPos;

          height = dheight - landscapeKeyboardHeight - statusHeight;
  
      } else {
          if (keyboardPos < 100)
              portraitKeyboardHeight = keyboardPos;

          height = dheight - portraitKeyboardHeight - statusHeight;
      }

      keyboardHeight = keyboardPos;
    } else {
      // In full screen the whole display height is used, and the status bar is counted into the
      // reported keyboard height.
      height = dheight;
      keyboardHeight = statusHeight + keyboardPos;
    }

    // A very approximate check to determine if keyboard is on-screen.
    NativeInput.getInstance().onKeyboardHeightChanged(keyboardPos < 100 ? 0 : keyboardHeight, dwidth > dheight);

    // Width comes from the view itself, and the height is the value derived above.
    getDisplayThread().setSize(w, height);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    return eventWrapper != null ? eventWrapper.onTouchEvent(event) : true;
  }

  @Override
  public boolean onTrackballEvent(MotionEvent event)
  {
    return eventWrapper != null ? AndroidEventWrapper.onTrackballEvent(event) : true;
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {
    // The native side sees the new format and size before the display thread gets the surface and
    // a repaint.
    BreamNative.mainSurfaceChanged( holder, format, width, height );
  	getDisplayThread().setSurfaceAndSize(holder, width, height);
  	getDisplayThread().requestPaint();
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder)
  {
  	// The display thread is marked as having a surface before the native side is told and a paint
  	// is requested.
  	getDisplayThread().setSurfaceState( holder, true );
  	BreamNative.mainSurfaceCreated(holder);
  	getDisplayThread().requestPaint();
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder)
  {
    // The display thread is marked surface-less before the native side is told the surface is
    // gone.
    getDisplayThread().setSurfaceState( holder, false );
    BreamNative.mainSurfaceDestroyed( holder );
  }

  private AndroidEventWrapper eventWrapper = null;
  private boolean initialized = false;
  private SurfaceHolder surfaceHolder = null;
  private int portraitKeyboardHeight = 0;
  private int landscapeKeyboardHeight = 0;
}
