/*
 * Opens the native text box the way the engine does and checks its placement, focus, text
 * handling, IME actions, closing and completions. Each test starts an activity and takes the
 * NativeInput singleton. open applies instance 7 and the other box settings on the engine's
 * thread, then waits until the view is visible, so every engine callback checked here carries
 * instance 7.
 */
package com.opera.bream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsoluteLayout;

import com.opera.Opera;
import com.opera.stubs.App;
import com.opera.stubs.Engine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NativeInputTest {
    private ActivityController<Opera> controller;
    private NativeInput input;

    @Before
    public void start() throws Exception {
        controller = App.start(App.view("http://example.com/"));
        input = NativeInput.getInstance();
    }

    @After
    public void exit() {
        App.exit(controller);
    }

    /** Opens a text box as the engine does, from its own thread. */
    private void open(String value, int constraints, int returnKeyType, int maxLength) throws Exception {
        App.fromEngine(() -> {
            BreamNative.textBoxSetInstance(7);
            BreamNative.textBoxSetMaxLength(maxLength);
            BreamNative.textBoxSetValue(value);
            BreamNative.textBoxSetPosition(10, 20, 200, 30, 0);
            BreamNative.textBoxSetConstraints(constraints);
            BreamNative.textBoxSetReturnKeyType(returnKeyType);
            BreamNative.textBoxSetNotifyOnChange(true);
            return BreamNative.textBoxShow();
        });
        App.waitFor(() -> input.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aUrlBoxShowsAtItsPlaceWithTheDomainSelected() throws Exception {
        // The selection runs from 4 to 13, which covers everything after the value's
        // four-character prefix up to its 13-character end. Fullscreen must stay off while the box
        // shows.
        open("www.opera.com", 6, 0, 0);
        AbsoluteLayout.LayoutParams place = (AbsoluteLayout.LayoutParams) input.getLayoutParams();
        assertEquals(10, place.x);
        assertEquals(20, place.y);
        assertEquals(200, place.width);
        assertTrue(input.isFocused());
        assertEquals(0, controller.get().getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals("www.opera.com", BreamNative.textBoxGetValue());
        assertEquals(4, input.getSelectionStart());
        assertEquals(13, input.getSelectionEnd());
        Engine.told.clear();
        BreamNative.textBoxSetValue("opera.com");
        App.waitFor(() -> BreamNative.textBoxGetValue().equals("opera.com"));
        assertTrue(Engine.calls("textBoxUpdate").isEmpty()); // the engine's own value is not echoed
    }

    @Test
    public void aPasswordBoxHidesItsText() throws Exception {
        open("secret", 0x1000, 0, 0);
        assertTrue(input.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void typingReachesTheEngineAndMaxLengthLimitsIt() throws Exception {
        // With maxLength 3, appending a c gives "abc", reported with both flags 1. A fourth
        // character is refused. Deleting the last character reports "ab" with the last flag 0.
        open("ab", 0, 0, 3);
        input.append("c");
        assertTrue(Engine.heard("textBoxUpdate 7 abc 1 1"));
        input.append("d");
        assertEquals("abc", BreamNative.textBoxGetValue());
        input.getText().delete(2, 3);
        assertTrue(Engine.heard("textBoxUpdate 7 ab 1 0")); // a deletion is no typed character
    }

    @Test
    public void theImeActionReachesTheEngineAndDoneWithReturnType2Closes() throws Exception {
        // Return type 3 sends the GO action to the engine without closing the box. With return
        // type 2, DONE closes the box and sends textBoxFinished but no second textBoxReturnKey.
        open("", 0, 3, 0);
        input.onEditorAction(EditorInfo.IME_ACTION_GO);
        assertTrue(Engine.heard("textBoxReturnKey 7"));
        open("", 0, 2, 0);
        input.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(Engine.heard("textBoxFinished 7 false false"));
        assertEquals(View.GONE, input.getVisibility());
        assertEquals(1, Engine.calls("textBoxReturnKey").size());
    }

    @Test
    public void backClosesTheBox() throws Exception {
        open("x", 0, 0, 0);
        // Back is caught before the input method sees it, so the box closes itself and reports
        // textBoxFinished.
        assertTrue(input.dispatchKeyEventPreIme(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(Engine.heard("textBoxFinished 7 false false"));
        assertEquals(View.GONE, input.getVisibility());
    }

    @Test
    public void aMatchingCompletionFillsTheBoxAndSelectsTheRest() throws Exception {
        open("", 0, 0, 0);
        // A completion that does not extend the typed text is ignored. The sleep and the
        // always-true wait let any posted work run before the test checks that the text is
        // unchanged.
        input.append("ope");
        BreamNative.autoComplete("google.com", 0);
        Thread.sleep(150);
        App.waitFor(() -> true);
        assertEquals("ope", BreamNative.textBoxGetValue());
        BreamNative.autoComplete("opera.com", 0);
        // A matching completion replaces the text and selects the added part, from 3 (the typed
        // length) to 9 (the completion's length). Using min and max accepts either selection
        // direction.
        App.waitFor(() -> BreamNative.textBoxGetValue().equals("opera.com"));
        assertEquals(3, Math.min(input.getSelectionStart(), input.getSelectionEnd()));
        assertEquals(9, Math.max(input.getSelectionStart(), input.getSelectionEnd()));
    }
}
