/*
 * Adds two-finger pinch detection to the touch wrapper and reports it to the native side as pinch
 * start (0), change (1) and end (2), each with a focus point and the finger span. When the
 * platform ScaleGestureDetector can be built, its callbacks drive the pinch. Otherwise
 * onTouchEvent measures the distance between the two pointers itself and holds back the start
 * until a second two-finger event arrives. Either way, each touch is also sent on as pointer
 * events with pointer ids, unless a focused plugin takes a single-pointer touch. pinching,
 * pinchStartPending and lastSpan are shared by both paths and endPinch.
 */
package com.opera.bream;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.opera.common.Log;
import com.opera.plugins.OperaPluginManager;

public class AndroidMultitouchEventWrapper extends AndroidEventWrapper
{
    boolean pinching = false;
    /**
     * Set when a manual pinch has begun but its start has not been sent; endPinch then suppresses
     * the end event.
     */
    private boolean pinchStartPending = false;
    
	/**
	 * -100 means not set yet; these are overwritten whenever a pinch starts.
	 */
	int pinchX = -100;
	int pinchY = -100;
	int lastSpan = -100;
	
	private ScaleGestureDetector scaleDetector = null;
	
	private BreamGesture gesture = null;
	
	AndroidMultitouchEventWrapper()
	{
		// Any Throwable while building the detector switches to the manual path, leaving both
		// fields null.
		try {
			
			gesture = new BreamGesture();
			scaleDetector = new ScaleGestureDetector(Bream.getView().getContext(), gesture); 
			Log.d("OPERA", "Using ScaleGestureDetector....");
			
		} catch (Throwable e) {
			// Using old approach
			Log.d("OPERA", "Can't create BreamGesture instance. Using an old approach!");
			scaleDetector = null;
			gesture = null;
		}
	}
	
    /**
     * Clears both pinch flags and sends pinch end (2) with a span of 0, unless the start was
     * never sent.
     */
    private boolean endPinch(float x, float y, int eventTime){
		pinching = false;
		if (!pinchStartPending)
			BreamNative.handlePinchZoomEvent(2, (int) x, (int) y, 0, eventTime);
		pinchStartPending = false;  
		return true;
    }


    private class BreamGesture extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // The span is truncated to whole pixels.
            int newspan= (int)detector.getCurrentSpan();

            // The first scale callback sends pinch start at the current focus, and that focus
            // stays fixed for the rest of the pinch.
            if(!pinching){
                pinching = true;
                pinchX = (int) detector.getFocusX();
                pinchY = (int) detector.getFocusY();
                BreamNative.handlePinchZoomEvent(0, pinchX, pinchY, newspan, (int)detector.getEventTime());
                lastSpan = (int)detector.getCurrentSpan();
            }

            // Changes under 4 pixels are not sent; from a span of 200, 203 is skipped, while 204
            // is sent and becomes the new reference.
            if (Math.abs(newspan - lastSpan) >= 4) {
                BreamNative.handlePinchZoomEvent(1, pinchX, pinchY, newspan, (int)detector.getEventTime());
                lastSpan = newspan;
            }
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Guarded so the end is sent only once, since endPinch may already have closed the
            // pinch.
            if(pinching){
                pinching = false;
                BreamNative.handlePinchZoomEvent(2, pinchX, pinchY, (int)detector.getCurrentSpan(), (int)detector.getEventTime());
            }
        }
    }


	@Override
	public final boolean onTouchEvent(MotionEvent event)
	{
		// The detector sees every event; the manual pinch code below runs only when there is no
		// detector.
		if (null != scaleDetector) {
			scaleDetector.onTouchEvent(event);			
		} else {
		
			int pointerCount = event.getPointerCount();
			int action = event.getAction();
			int manualAction = (action & MotionEvent.ACTION_MASK);
			// Index of the pointer that went up or down, used as the position where the pinch
			// ends.
			int actionIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	
			// Treat secondary pointer down and up as down and up
			if(manualAction == MotionEvent.ACTION_POINTER_DOWN) {
				manualAction = MotionEvent.ACTION_DOWN;
			}
			if(manualAction == MotionEvent.ACTION_POINTER_UP) {
				manualAction = MotionEvent.ACTION_UP;
			}
		
			// pinch only with 2 fingers
			if(pointerCount == 2) {
				
				// a finger lifted while pinching ends the pinch
				if(MotionEvent.ACTION_UP == manualAction && pinching){
					endPinch(event.getX(actionIndex), event.getY(actionIndex), (int) event.getEventTime());
				}
				else{
			        // Work out pinch distance and send it to Core
			        float x1 = event.getX(0);
			        float y1 = event.getY(0);
			        float x2 = event.getX(1);
			        float y2 = event.getY(1);
			        float dx = (x2 - x1);
			        float dy = (y2 - y1);

			        // Rounded distance between pointers 0 and 1; for example, dx 30 and dy 40 give
			        // 50.
			        int newspan = (int)(Math.sqrt(dx*dx + dy*dy) + 0.5);

			        // The first two-finger event only records the midpoint and span; the start is
			        // sent on the next event, using the span recorded here.
			        if(!pinching){
                        pinchX = (int) ((x1 + x2) / 2.0f + 0.5f);
                        pinchY = (int) ((y1 + y2) / 2.0f + 0.5f);
	
			        	pinching = true;                        
			        	lastSpan = newspan;
			        	pinchStartPending = true;
			        } else{
                        if (pinchStartPending) {
                        	pinchStartPending = false;
                            BreamNative.handlePinchZoomEvent(0, pinchX, pinchY, lastSpan, (int)event.getEventTime());
                        }
				        // Changes of at least 4 are sent, with the span raised to at least 100; a
				        // span of 60 after 80 is sent as 100, and 100 becomes lastSpan.
				        if (Math.abs(newspan - lastSpan) >= 4) {      
                             newspan =
					        		((newspan < 100) ?
					        			 100 : 
					        				newspan);
						    BreamNative.handlePinchZoomEvent(1, pinchX, pinchY, newspan, (int)event.getEventTime());
						    lastSpan = newspan;
		                }
			        }
				}
			}
		}
		
		// The pointer handling from here on runs for both the detector and the manual path.
		int actionIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		int finger = event.getPointerId(actionIndex);
		int pointerCount = event.getPointerCount();
		int act = mapAction(event.getAction());

		// Dropping back to one pointer while pinching closes the pinch at that pointer's position.
		if(pinching 
				&& pointerCount == 1
				){
			endPinch(event.getX(), event.getY(), (int) event.getEventTime());
		}

		// A single-pointer touch goes to the focused plugin first, and the result is stored in
		// pluginTouching; with two or more pointers the plugin is not asked and the flag keeps its
		// previous value.
		if(pointerCount != 1 || !(pluginTouching = OperaPluginManager.getInstance(null).handleTouchEventByFocusedPlugin(event))) {

			// moves are sent for every pointer
			if (act == 1){
				// Moves report every pointer with its id, down and up report only the acting
				// pointer, and cancel sends nothing.
				for(int i = 0; i < pointerCount; i++){
					BreamNative.handlePointerEvent(act, (int) event.getX(i), (int) event.getY(i), 0, (int) event.getEventTime(), event.getPointerId(i));
				}
			} else if(3 != act)
				BreamNative.handlePointerEvent(act, (int) event.getX(actionIndex), (int) event.getY(actionIndex), 0, (int) event.getEventTime(), finger);
		}
		return true;
	}
}
