/*
 * An EditText overlaid on the page to edit native text boxes. The native side configures it with
 * setTextBoxId, setConstraints, setReturnKeyType and setPosition and then calls show. User edits
 * go back through textBoxUpdate, Enter and editor actions through textBoxReturnKey, and closing
 * through closeNativeEditor, which hides the view and reports textBoxFinished. The shared
 * programmaticChange flag keeps text set by SetValue or autoComplete from being reported back, and
 * soft keyboard height changes are forwarded and can close the editor.
 */
package com.opera.bream;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;

import com.opera.Opera;
import com.opera.common.CommonUtils;
import com.opera.common.Log;

import java.util.Timer;
import java.util.TimerTask;

public class NativeInput extends EditText
{
	/**
	 * Holds at most one pending autocompletion; each autoComplete call cancels the previous one.
	 */
	private Timer autoCompleteTimer;
	private boolean hardwareKeyboardAttached;

	public static void SetCompletions() {
		Log.d("NativeInput", "SetCompletions ");
	}

	private void init() {
		setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
		setBackgroundDrawable(null);
		setPadding(0,0,0,0);
		setBackgroundColor(0);
        // setFocusable required to allow native input to request focus explicitly
	    setFocusable(true);
		// setFocusableInTouchMode would be needed if native input should automatically get focus
		// when touched.
		setFocusableInTouchMode(true);
	}

	public static void SetTitle(String title) {
		Log.d("NativeInput", "SetTitle not implemented. title=" + title);
	}

	/**
	 * Looks the view up in the current activity's layout, yielding null when that layout has no
	 * such view.
	 */
	public static NativeInput getInstance() {
		return (NativeInput) CommonUtils.getActivity()
				.findViewById(com.opera.browser_demo_orient_and_device.R.id.native_input);
	}

	public NativeInput(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NativeInput(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void SetValue(String value) {
		Log.d("NativeInput", "SetValue value=" + value);
		// Set before setText so the resulting onTextChanged is not reported back to the native
		// side.
		programmaticChange = true;
		setText(value);
	}

	public final int getKeyboardHeight() {
		return keyboardHeight;
	}

	/**
	 * Returns the text in front of the selection, or all of it when nothing is selected; with
	 * "example.com" and 7 to 11 selected it gives "example". The selection is read from the view
	 * even when text is another sequence.
	 */
	protected final String getUnselectedText(CharSequence text)
	{
		int selStart = hasSelection() ? Math.min(getSelectionStart(),
				getSelectionEnd()) : text.length();
		return text.subSequence(0, selStart).toString();
	}

	public interface ReturnKeyType {
	}

	private boolean sendTextChanges = false;
	private int inputType = 0;
	private int imeOptions = EditorInfo.IME_ACTION_DONE;
	private boolean enabledFlag = true;
	private int keyboardHeight = 0;
	private boolean showPending = false;
	private boolean animating = false;
	private boolean inContextMenu = false;
	private int textBoxId = 0;
	private boolean selecting = false;
	private boolean ignoreKeyboardHide = false;
	/**
	 * One-shot: the next onTextChanged clears it.
	 */
	protected boolean programmaticChange = false;
	private boolean returnKeyDone = false;

	public final void setTextBoxId(int id) {
		textBoxId = id;
	}

	/**
	 * A nonzero animate defers show; the first call without animation runs a pending show, before
	 * the new layout is applied. A zero or negative width or height leaves the layout unchanged.
	 */
	public final void setPosition(int x, int y, int width, int height, int animate) {
		Log.d("NativeInput", "SetPosition:" + x + " " + y + " " + width + " " + height + " anim=" + animate) ;
		animating = animate != 0;
		if (showPending && !animating) {
			showPending = false;
			show();
		}
		if (height > 0 && width > 0) {
			AbsoluteLayout.LayoutParams layout = new AbsoluteLayout.LayoutParams(width, height, x, y);
			setLayoutParams(layout);
		}
	}

	/**
	 * Negative heights are ignored. A 0 that follows show in fullscreen or with a hardware
	 * keyboard is dropped once; any other change is reported to the native side, and a 0 while the
	 * view is visible closes the editor unless suppressCloseOnHide is set.
	 */
	public final void onKeyboardHeightChanged(int height, boolean suppressCloseOnHide) {
		if (height >= 0) {
			if (height == 0 && ignoreKeyboardHide) {
				// This is an ignored hide, reset flag
				ignoreKeyboardHide = false;
			} else {
				if (keyboardHeight != height) {
					keyboardHeight = height;
					BreamNative.virtualKeyboardChanged();
				}
				if (getVisibility() == View.VISIBLE && height == 0
						&& !suppressCloseOnHide) {
					Log.d("NativeInput",
							"Keyboard has been hidden, closing nativeinput");
					closeNativeEditor(false, false);
				}
			}
		}
	}

	/**
	 * The 50 ms delay merges rapid calls, and the timer thread only posts work to the view's
	 * thread. The completion is applied only if it extends the unselected text and nothing is
	 * being composed, and the added tail stays selected so further typing replaces it: for "exa"
	 * and "example.com" the selection runs from 11 back to 3.
	 */
	public final void autoComplete(final String value, int clearText) {
		if (autoCompleteTimer != null) {
			autoCompleteTimer.cancel();
			autoCompleteTimer.purge();
			autoCompleteTimer = null;
		}
		if (clearText != 0) {
			post(new Runnable() {
				public void run() {
					clearComposingText();
				}
			});
		}
		autoCompleteTimer = new Timer();
		autoCompleteTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				final NativeInput input = NativeInput.this;
				if (input.getVisibility() == View.VISIBLE) {
					input.post(new Runnable() { public void run() {
						Editable editable = input.getText();
						String unselectedText = getUnselectedText(editable);
						int startSelection = unselectedText.length();
						boolean isComposing = BaseInputConnection.getComposingSpanEnd(editable)
								- BaseInputConnection.getComposingSpanStart(editable) > 0;
						Log.d("NativeInput", String.format(
									"autoComplete %s unselected=%s isComposing=%b",
									value, unselectedText, isComposing));
						// Check that the autocompletion starts with the unselected text and
						// that text is not currently being composed.
						if (value.startsWith(unselectedText) && !isComposing) {
							programmaticChange = true;
							input.setText(value);
							input.setSelection(value.length(), startSelection);
						}
						} });
				}
			}
		}, 50);
	}

	public final void setSendTextChanges(boolean send) {
		sendTextChanges = send;
	}

	/**
	 * While the position animates only showPending is set, and setPosition shows the view later.
	 * The settings from setConstraints and setReturnKeyType are applied here, so those calls must
	 * come first. Always returns true.
	 */
	public final boolean show() {
		if (animating) {
			// Show and select later
			showPending = true;
		} else {
			boolean isNotMultiLine = (inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE)==0;
			setRawInputType(inputType);
			setImeOptions(imeOptions);
			setSingleLine(isNotMultiLine);
			if ((inputType  & EditorInfo.TYPE_TEXT_VARIATION_PASSWORD) != 0) setTransformationMethod(PasswordTransformationMethod.getInstance());
			if ((inputType  & EditorInfo.TYPE_TEXT_VARIATION_URI) != 0) {
				// Select domain name avoiding www. prefix
				String lowerCaseUri = getText().toString().toLowerCase();
				boolean hasWww = lowerCaseUri.startsWith("www.");
				setSelection(hasWww ? 4 : 0, lowerCaseUri.length());
			}
			setEnabled(enabledFlag);
			if (!hardwareKeyboardAttached) {
				((Opera)CommonUtils.getActivity()).setFullscreen(false);
			}
			if (BreamNative.fullScreen || hardwareKeyboardAttached) {
				// Read by onKeyboardHeightChanged, which then ignores one keyboard height of 0.
				ignoreKeyboardHide = true;
			}
			setVisibility(View.VISIBLE);
			requestLayout();
			bringToFront();
			requestFocus();
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(this, 0);
		}
		return true;
	}

	public final void setInContextMenu(boolean justOpened) {
		inContextMenu = justOpened;
	}

	/**
	 * The low 12 bits choose the input class and the higher bits add flags; 0x41000 gives text
	 * (low bits 0), password and multi-line with no IME action. Low values not listed leave the
	 * class at TYPE_NULL, and imeOptions changes only for the multi-line bit.
	 */
	public final void setConstraints(int type)
	{
		inputType = InputType.TYPE_NULL;
		enabledFlag = true;
		switch (type & 0xfff) {
		case 0:
		case 1:
		case 2:
		case 7:
		case 0x10:
			inputType |= InputType.TYPE_CLASS_TEXT;
			break;
		case 3:
			inputType |= InputType.TYPE_CLASS_NUMBER;
			break;
		case 4:
			inputType |= InputType.TYPE_CLASS_TEXT;
			inputType |= InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
			break;
		case 5:
			inputType |= InputType.TYPE_CLASS_PHONE;
			break;
		case 6:
			inputType |= InputType.TYPE_CLASS_TEXT;
			inputType |= InputType.TYPE_TEXT_VARIATION_URI;
			inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
			break;
		}
		if ((type & 0x1000) != 0) inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
		if ((type & 0x2000) != 0) enabledFlag = false;
		if ((type & 0x10000) != 0) inputType |= InputType.TYPE_TEXT_FLAG_CAP_WORDS;
		if ((type & 0x20000) != 0) inputType |= InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
		if ((type & 0x40000) != 0) {
			inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
			inputType |= InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE;
			// Multi-line input uses no IME action
			imeOptions = EditorInfo.IME_NULL;
		}
	}

	/**
	 * Does nothing when the view is already hidden, so a second call has no effect.
	 */
	public final void hide() {
		Log.d("NativeInput", "Close");
		if (getVisibility() == View.VISIBLE) {
			setVisibility(View.GONE);
			keyboardHeight = 0;
			((Opera)CommonUtils.getActivity()).setFullscreen(true);
			InputMethodManager manager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(getWindowToken(), 0);
		}
	}

	public final void setReturnKeyType(int returnKeyType)
	{
		Log.d("NativeInput", "SetReturnKeyType rk=" + returnKeyType);
		returnKeyDone = false;
		imeOptions = EditorInfo.IME_ACTION_DONE;
		// Each call starts from DONE without closing; 2 keeps DONE but makes it close the editor
		// in onEditorAction, and values not listed also keep DONE.
		switch (returnKeyType) {
		case 2:
			// close native input on return key
			returnKeyDone = true;
			break;
		case 3:
			imeOptions = EditorInfo.IME_ACTION_GO;
			break;
		case 4:
			imeOptions = EditorInfo.IME_ACTION_SEARCH;
			break;
		case 5:
			imeOptions = EditorInfo.IME_ACTION_NEXT;
			break;
		}
	}

	public final void setHardwareKeyboardAttached(boolean hardwareKeyboardAttached) {

		Log.d("NativeInput", "onHardwareKeyboardChanged " + hardwareKeyboardAttached);
		this.hardwareKeyboardAttached = hardwareKeyboardAttached;
		// Attaching a hardware keyboard while the editor is visible restores fullscreen at once;
		// show leaves fullscreen only when no hardware keyboard is attached.
		if (getVisibility() == VISIBLE && this.hardwareKeyboardAttached) {
			((Opera)CommonUtils.getActivity()).setFullscreen(true);
		}
	}

	public void closeNativeEditor(boolean sendTextChanges, boolean sendOk) {
		// The view is hidden before the native side hears that the box is finished.
		hide();
		BreamNative.textBoxFinished(textBoxId, sendTextChanges, sendOk);
	}

	@Override
	public boolean dispatchKeyEventPreIme(KeyEvent event) {

		boolean result = false;

		// With a context menu open, BACK only clears the flag and passes on, so a second BACK
		// closes the editor. It closes on the press; the release is only consumed.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && !inContextMenu) {
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				closeNativeEditor(false, false);
			result = true;
		} else {
			// Any other key ends the context-menu state.
			inContextMenu = false;
		}

		return result;
	}

	@Override
	protected void onCreateContextMenu(ContextMenu menu) {
		inContextMenu = true;
		super.onCreateContextMenu(menu);
	}

	@Override
	public void onEditorAction (int actionCode) {
		Log.d("NativeInput", String.format("onEditorAction %d", actionCode));
		// DONE closes the editor without sending text only when setReturnKeyType chose 2; every
		// other action is reported as a return key.
		if (actionCode == EditorInfo.IME_ACTION_DONE && returnKeyDone) {
			closeNativeEditor(false, false);
		} else {
			BreamNative.textBoxReturnKey(textBoxId);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result;
		// In a one-line field, up, down and center are consumed on key down, and onKeyUp forwards
		// them.
		if (getLineCount() == 1 && ( keyCode == KeyEvent.KEYCODE_DPAD_DOWN ||
			keyCode == KeyEvent.KEYCODE_DPAD_UP ||
			keyCode == KeyEvent.KEYCODE_DPAD_CENTER )) {
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean result;
		// ENTER is always reported as a return key, even in a multi-line field.
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			BreamNative.textBoxReturnKey(textBoxId);
			result = true;
		} else if (getLineCount() == 1 && (keyCode == KeyEvent.KEYCODE_DPAD_UP
				|| keyCode == KeyEvent.KEYCODE_DPAD_DOWN
				|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
			// Pass the key to Bream as a down and an up event
			cancelLongPress();
			// DPAD_UP, DPAD_DOWN and DPAD_CENTER map to 1, 6 and 8; both events use the release's
			// time.
			int breamKeyCode = BreamUtils.android_keycode_to_bream(keyCode);

			BreamNative.handleKeyEvent(0, breamKeyCode, event.getUnicodeChar(), (int)event.getEventTime());
			BreamNative.handleKeyEvent(1, breamKeyCode, event.getUnicodeChar(), (int)event.getEventTime());
			result = true;
		} else {
			result = super.onKeyUp(keyCode, event);
		}
		return result;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {

		if (programmaticChange) {
			// This is a change made by SetValue or autocomplete
			programmaticChange = false;
		} else {
			Log.d("NativeInput", "onTextChanged " + text);
			String unselectedText = getUnselectedText(text);
			// Typing "a" gives lengthBefore 0 and lengthAfter 1, so it counts as typed; deleting
			// one character gives 1 and 0, and composing "hel" down to "he" gives 3 and 2, neither
			// counting. Any selection also makes it false.
			if (sendTextChanges) {
				// A deletion leaves nothing in place of the removed text, or one character less
				// of it while composing.
				boolean didTypedCharacter = !hasSelection() && lengthAfter != 0
						&& lengthAfter != lengthBefore - 1;
				Log.d("NativeInput", String.format("sendTextBoxChanged %s %b", unselectedText, didTypedCharacter));
				BreamNative.textBoxUpdate(textBoxId, unselectedText, 1, didTypedCharacter ? 1 : 0);
			}
			// super is only called for changes the user made.
			super.onTextChanged(text, start, lengthBefore, lengthAfter);
		}
	}

	@Override
	public boolean onTextContextMenuItem (int id) {
		inContextMenu = false;
		switch (id) {
		case android.R.id.startSelectingText:
			selecting = true;
			break;
		case android.R.id.stopSelectingText:
			// stopSelectingText without a preceding start returns false without reaching super.
			if (selecting) {
				selecting = false;
			} else {
				// return early if not selecting
				return false;
			}
			break;
		}
		return super.onTextContextMenuItem(id);
	}
}
