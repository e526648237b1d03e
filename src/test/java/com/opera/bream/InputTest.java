/*
 * Sends touch, key, trackball and surface events to the OperaSwView singleton of a running
 * activity and checks what the engine is told. ShadowWindowFrame answers
 * getWindowVisibleDisplayFrame for every ViewGroup from its static frame, so a test places the
 * status bar and a keyboard by setting that rectangle before a size change. key sends a down and
 * an up but returns only the down's result. It clears Engine.told first, so keySent sees just that
 * key's first handleKeyEvent, or null.
 */
package com.opera.bream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.opera.Opera;
import com.opera.stubs.App;
import com.opera.stubs.Engine;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InputTest.ShadowWindowFrame.class)
public class InputTest {
    /** The window system's visible frame of the window: its top is below the status bar, its bottom above a keyboard. */
    @Implements(ViewGroup.class)
    public static class ShadowWindowFrame extends ShadowViewGroup {
        /**
         * Static and shared across tests: it holds whatever the last test set and starts empty.
         */
        static final Rect frame = new Rect();

        @Override
        @Implementation
        protected void getWindowVisibleDisplayFrame(Rect outRect) {
            outRect.set(frame);
        }
    }

    private ActivityController<Opera> controller;
    private OperaSwView view;

    @Before
    public void start() throws Exception {
        controller = App.start(App.view("http://example.com/"));
        view = OperaSwView.getInstance();
    }

    @After
    public void exit() {
        App.exit(controller);
    }

    /**
     * Builds a single-pointer event at the current uptime with no meta state; the trackball test
     * uses the same helper.
     */
    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    private boolean key(int keyCode) {
        Engine.told.clear();
        boolean down = view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        return down;
    }

    private String keySent() {
        List<String> keys = Engine.calls("handleKeyEvent");
        return keys.isEmpty() ? null : keys.get(0);
    }

    @Test
    public void aTapReachesTheEngineAsDownThenUpAndARepeatedMoveIsDropped() {
        // The move stays on the down point, so it carries no change and is dropped. The engine
        // must then see action codes 0 and 2 for the down and the up.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 20));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 10, 20));
        List<String> pointer = Engine.calls("handlePointerEvent");
        assertEquals(2, pointer.size());
        // The code passes (action, x, y, 0, time, id) where the engine names (action, id, x, y, ...).
        assertTrue(pointer.get(0).startsWith("handlePointerEvent 0 10 20 0 "));
        assertTrue(pointer.get(1).startsWith("handlePointerEvent 2 10 20 0 "));
    }

    @Test
    public void keysMapAsBreamUtilsSaysAndSystemKeysAreLeftToTheSystem() {
        // The digit key is sent with both code fields set to 53, the character code of '5'.
        assertTrue(key(KeyEvent.KEYCODE_5));
        assertEquals("handleKeyEvent 0 53 53", keySent());
        Engine.told.clear();
        assertTrue(view.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_O, 0, KeyEvent.META_SHIFT_ON)));
        assertEquals("handleKeyEvent 0 0 79", keySent()); // a typed 'O' (79) is text, not the headset hook
        // Each pair holds an Android key code and the engine code expected in the second field of
        // the call.
        int[][] mapped = { { KeyEvent.KEYCODE_DPAD_UP, 1 }, { KeyEvent.KEYCODE_ENTER, 8 }, { KeyEvent.KEYCODE_BACK, -5 },
                { KeyEvent.KEYCODE_MENU, -11 }, { KeyEvent.KEYCODE_SEARCH, -13 }, { KeyEvent.KEYCODE_DEL, -6 } };
        for (int[] pair : mapped) {
            assertTrue(key(pair[0]));
            assertTrue(keySent().startsWith("handleKeyEvent 0 " + pair[1] + " "));
        }
        // These keys return false from dispatch, which leaves them to the system, and they send no
        // key-down to the engine.
        for (int ignored : new int[] { KeyEvent.KEYCODE_CAMERA, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_CALL }) {
            assertFalse(key(ignored));
            assertFalse(keySent() != null && keySent().startsWith("handleKeyEvent 0 "));
        }
    }

    @Test
    public void trackballPressAndMoveReachTheEngine() {
        // The press and release become key-down and key-up with engine code -12. The move of 0.4,
        // -1 is expected to reach the engine as 6, -15.
        view.dispatchTrackballEvent(touch(MotionEvent.ACTION_DOWN, 0, 0));
        view.dispatchTrackballEvent(touch(MotionEvent.ACTION_UP, 0, 0));
        view.dispatchTrackballEvent(touch(MotionEvent.ACTION_MOVE, 0.4f, -1));
        assertEquals("handleKeyEvent 0 -12 0", Engine.calls("handleKeyEvent").get(0));
        assertEquals("handleKeyEvent 1 -12 0", Engine.calls("handleKeyEvent").get(1));
        assertTrue(Engine.heard("navigationMovement 6 -15"));
    }

    @Test
    public void surfaceAndSizeReachTheEngineAndAKeyboardIsReported() throws Exception {
        App.showSurface(controller.get());
        // Destroying the surface after it was shown must yield both the created and the destroyed
        // call; the changed call carries the view's size.
        view.surfaceDestroyed(view.getHolder());
        assertTrue(Engine.heard("mainSurfaceCreated") && Engine.heard("mainSurfaceDestroyed"));
        assertTrue(Engine.heard("mainSurfaceChanged " + view.getWidth() + " " + view.getHeight()));

        int display = Bream.getScreenHeight();
        // The resize height is the frame's height, (display - 10) - 25 = display - 35. The 10 px
        // gap below the frame is not reported as a keyboard.
        ShadowWindowFrame.frame.set(0, 25, 320, display - 10); // a status bar of 25 px, a gap of 10 px
        view.onSizeChanged(300, 400, 320, 470);
        App.waitFor(() -> Engine.heard("resize 300 " + (display - 35)));
        assertEquals(0, NativeInput.getInstance().getKeyboardHeight());

        // Raising the frame bottom by 200 px reports a 200 px keyboard, while the resize height
        // stays at display - 35.
        ShadowWindowFrame.frame.set(0, 25, 320, display - 200); // a keyboard of 200 px
        view.onSizeChanged(320, 400, 300, 400);
        assertTrue(Engine.heard("virtualKeyboardChanged"));
        assertEquals(200, BreamNative.getKeyboardHeight());
        App.waitFor(() -> Engine.heard("resize 320 " + (display - 35)));
    }
}
