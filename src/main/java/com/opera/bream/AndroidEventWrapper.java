/*
 * Translates Android key, trackball and touch events into BreamNative calls. A focused plugin gets
 * first chance at keys and touches. System keys, and keys whose native code is 100, return false
 * so the platform handles them. getInstance lazily picks the multitouch subclass when the device
 * supports it, with no locking. Touch handling remembers the last position and whether a plugin
 * took the previous touch.
 */
package com.opera.bream;

import android.view.KeyEvent;
import android.view.MotionEvent;

import com.opera.common.CommonUtils;
import com.opera.common.Log;
import com.opera.plugins.OperaPluginManager;

public class AndroidEventWrapper {

	private static AndroidEventWrapper instance = null;
	private int lastX = 0;
	private int lastY = 0;
	
    /**
     * True after a focused plugin consumed the last touch; read by the next touch that the plugin
     * declines.
     */
    protected boolean pluginTouching = false;
	
	protected AndroidEventWrapper() {
	}

    // Maps a motion event action to 0 = down, 1 = move, 2 = up, 3 = cancel
    protected static int mapAction(int action) {
	    // ACTION_MASK strips the pointer index, so secondary-pointer actions map like primary
	    // ones; for example, ACTION_POINTER_DOWN for pointer 1 yields 0. Unknown actions fall
	    // through to 3.
	    int act = action & MotionEvent.ACTION_MASK;
	    switch(act){
	    	case MotionEvent.ACTION_POINTER_DOWN:
	    	case MotionEvent.ACTION_DOWN: 
	    		act = 0;
	    		break;
	    	case MotionEvent.ACTION_UP:
	    	case MotionEvent.ACTION_POINTER_UP:
	    		act = 2;
    			break;
            case MotionEvent.ACTION_MOVE:
				act = 1;
				break;
        	case MotionEvent.ACTION_CANCEL:
        	default:
        		act = 3;
    			break;
        }
	    return act;
    }
    
    /**
     * Keys listed here make onKeyDown and onKeyUp return false, leaving them to the platform.
     */
    private static boolean isSystemKey(int keyCode) {
    	switch(keyCode)
    	{
    		case KeyEvent.KEYCODE_HOME:
    		case KeyEvent.KEYCODE_CALL:
    		case KeyEvent.KEYCODE_ENDCALL:
    		case KeyEvent.KEYCODE_VOLUME_UP:
    		case KeyEvent.KEYCODE_VOLUME_DOWN:
    		case KeyEvent.KEYCODE_POWER:
    		case KeyEvent.KEYCODE_EXPLORER:
    		case KeyEvent.KEYCODE_ENVELOPE:
    		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
    		case KeyEvent.KEYCODE_MEDIA_STOP:
    		case KeyEvent.KEYCODE_MEDIA_NEXT:
    		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
    		case KeyEvent.KEYCODE_MEDIA_REWIND:
    		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
    			
    			return true;
    	}
    	return false;
    }
    
    public static AndroidEventWrapper getInstance() {
    	if (instance == null) {		
			if (CommonUtils.isSupportingMultitouch()) {
				instance = new AndroidMultitouchEventWrapper();
			} else {
				instance = new AndroidEventWrapper();
			}    			
    	}
    	return instance;
    }
    
    public static boolean onKeyDown(int keyCode, KeyEvent event){
    	Log.d("KeyEvent", String.format("%d: {action=%d code=%d char=%d}", event.getEventTime(), event.getAction(), event.getKeyCode(), event.getUnicodeChar()));
    	
    	
		if (isSystemKey(keyCode)) {
			return false;
		}
		
		int key = keyCode;
		
		// Printing keys are mapped by their Unicode character, other keys by their key code.
		if(event.isPrintingKey()) {
			key = event.getUnicodeChar();
		}
		
    	// The plugin is asked only after the system-key filter, so it never receives keys such as
    	// volume or home.
    	if (OperaPluginManager.getInstance(null).handleDirectKeyEventByFocusedPlugin(event)) {
    		return true;
    	}
    	
		// The key code, not the mapped character: a typed 'O' (79) is text, not the headset hook.
		if (KeyEvent.KEYCODE_HEADSETHOOK == keyCode){ 
			// The headset hook is consumed here and never reaches the native side.
			OperaPluginManager.getInstance(CommonUtils.getActivity()).handlePlayPauseEvent();
			 return true;
		}
		
    	// When the key has no native mapping (0), the event's character is tried instead.
    	int k = BreamUtils.android_keycode_to_bream(key);
    	if (k == 0) {
    		k = BreamUtils.android_char_to_bream(event.getUnicodeChar());
    	}
    	// A native code of 100 is reported as unhandled, so the platform processes the key.
    	if (k == 100)
    		return false;
    	// The cast keeps only the low 32 bits of the event time.
    	BreamNative.handleKeyEvent(
    		event.getAction(),
    		k,
    		event.getUnicodeChar(),
    		(int) event.getEventTime());

    	return true;
    }
    
    /**
     * Applies the same filtering as onKeyDown, except for the headset-hook and code-100 checks,
     * which are not made here.
     */
    public static boolean onKeyUp(int keyCode, KeyEvent event){
    	Log.d("KeyEvent", String.format("%d: {action=%d code=%d char=%d}", event.getEventTime(), event.getAction(), event.getKeyCode(), event.getUnicodeChar()));   	
    	
		if (isSystemKey(keyCode)) {
			return false;
		}
		
		int key = keyCode;
		
		if(event.isPrintingKey()) {
			key = event.getUnicodeChar();
		} 
		
    	if (OperaPluginManager.getInstance(null).handleDirectKeyEventByFocusedPlugin(event)) {
    		return true;
    	}

    	int k = BreamUtils.android_keycode_to_bream(key);
    	if (k == 0)
    		k = BreamUtils.android_char_to_bream(event.getUnicodeChar());

    	BreamNative.handleKeyEvent(
    			event.getAction(),
    			k,
    			event.getUnicodeChar(),
    			(int) event.getEventTime());

    	return true;
	}
    
    /**
     * Trackball down and up become a native key event with code -12, using action 0 for down and 1
     * for up; moves become navigation movement.
     */
    public static boolean onTrackballEvent(MotionEvent event) {
    	float x = event.getX();
    	float y = event.getY();
    	Log.d("TraceBall", "x = " + x + ", y = " + y + " action=" + event.getAction());
    	int act = event.getAction() & MotionEvent.ACTION_MASK;
    	switch(act) {
    	case MotionEvent.ACTION_DOWN:
    		BreamNative.handleKeyEvent(0, -12, 0, (int) event.getEventTime());
    		break;
    	case MotionEvent.ACTION_UP:
    		BreamNative.handleKeyEvent(1, -12, 0, (int) event.getEventTime());
    		break;
    	case MotionEvent.ACTION_MOVE:
    		// Relative trackball motion is scaled by 15 and truncated; for example, x=0.2 gives 3.
    		BreamNative.navigationMovement((int)(x * 15.0f), (int)(y * 15.0f), System.currentTimeMillis(), 0);
    		break;
    	}
    	// All trackball events are reported as consumed, including other actions that send
    	// nothing.
    	return true;
    }

    public boolean onTouchEvent(MotionEvent event) {
    	Log.d("TouchEvent", String.format("%d: {action=%d x=%f y=%f}", event.getEventTime(), event.getAction(), event.getRawX(), event.getRawY()));
    	int x = (int) event.getX();
    	int y = (int) event.getY();

    	int act = mapAction(event.getAction());
    	
    	// ignore moves that stay on the same position
    	if(act == 1 && x == lastX && y == lastY) {
    		return true;
    	}
    	// The position is stored before the plugin check, so a repeated move at a position the
    	// plugin consumed is also dropped.
    	lastX = x;
    	lastY = y;

        if (OperaPluginManager.getInstance(null).handleTouchEventByFocusedPlugin(event)) {
            pluginTouching = true;
    		return true;
    	}

        // When the plugin declines a move that follows one it consumed, a down (0) at the same
        // point is sent first so the native side sees a complete gesture.
        if (pluginTouching){
            if (act == 1){
                BreamNative.handlePointerEvent(0, x, y, 0, (int) event.getEventTime(), 0); // a down first when the plugin no longer takes the touch
            }
        }
        BreamNative.handlePointerEvent(act, x, y, 0, (int) event.getEventTime(), 0);

        // Cleared after any touch that reaches the native side.
        pluginTouching = false;

    	return true;
    }

}
