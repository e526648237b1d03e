/*
 * Checks that two fingers spreading apart on the OperaSwView reach the engine as a pinch start, a
 * series of updates and an end. The package manager is told the device has multitouch before the
 * activity starts, so the view can treat two pointers as a pinch.
 */
package com.opera.bream;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;

import com.opera.Opera;
import com.opera.stubs.App;
import com.opera.stubs.Engine;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PinchTest {
    /**
     * Builds an event with one pointer per x value, pointer ids in order, every pointer at y 200,
     * at the given event time.
     */
    private static MotionEvent fingers(long time, int action, float... xs) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 200;
        }
        return MotionEvent.obtain(0, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void aTwoFingerPinchReachesTheEngineAsStartUpdatesAndEnd() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature("android.hardware.touchscreen.multitouch", true);
        ActivityController<Opera> controller = App.start(App.view("http://example.com/"));
        OperaSwView view = OperaSwView.getInstance();
        // Shifting 1 into the pointer-index bits marks pointer index 1 as the finger going down or
        // up.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        view.dispatchTouchEvent(fingers(0, MotionEvent.ACTION_DOWN, 100));
        view.dispatchTouchEvent(fingers(10, MotionEvent.ACTION_POINTER_DOWN | second, 100, 200));
        float spread = 200;
        // Nine moves, from t 20 to t 100, widen the second finger from 220 to 380.
        for (int t = 20; t <= 100; t += 10)
            view.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_MOVE, 100, spread += 20));
        view.dispatchTouchEvent(fingers(110, MotionEvent.ACTION_POINTER_UP | second, 100, spread));
        view.dispatchTouchEvent(fingers(120, MotionEvent.ACTION_UP, 100));

        List<String> pinch = Engine.calls("handlePinchZoomEvent");
        // Only the code of the first call (0), the second (1) and the last (2) is fixed; the
        // number of updates may vary, but there must be at least three calls.
        assertTrue(pinch.toString(), pinch.size() >= 3);
        assertTrue(pinch.get(0).startsWith("handlePinchZoomEvent 0 "));
        assertTrue(pinch.get(1).startsWith("handlePinchZoomEvent 1 "));
        assertTrue(pinch.get(pinch.size() - 1).startsWith("handlePinchZoomEvent 2 "));
        App.exit(controller);
    }
}
