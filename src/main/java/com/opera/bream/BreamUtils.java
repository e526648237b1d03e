/*
 * Translates Android key codes and key characters into the integer values the native side expects.
 * android_keycode_to_bream covers navigation, soft, back, delete and symbol keys, with two
 * reserved results (100 and 0) that let callers drop a key or treat it as unknown.
 * android_char_to_bream passes through only digits, '#' and '*'.
 */
package com.opera.bream;

/**
 * Helpers for mapping Android keys to Bream key values.
 *
 */
class BreamUtils {
	/**
	 * Used for remapping Android keys & softkeys to Bream values.
	 *
	 * @param keyCode
	 *            Android key code
	 *
	 * @return
	 *            Bream key value, 100 for keys ignored by Bream, 0 for unmapped keys
	 *
	 */
	public static int android_keycode_to_bream(int keyCode)
	{
	    switch(keyCode)
	    {
		// ENTER and DPAD_CENTER both return 8, so the native side cannot tell them apart.
		case android.view.KeyEvent.KEYCODE_ENTER:
		return 8;
		case android.view.KeyEvent.KEYCODE_DPAD_CENTER:
		return 8;
	    case android.view.KeyEvent.KEYCODE_DPAD_DOWN:
			return 6;
		case android.view.KeyEvent.KEYCODE_DPAD_LEFT:
			return 2;
		case android.view.KeyEvent.KEYCODE_DPAD_RIGHT:
			return 5;
		case android.view.KeyEvent.KEYCODE_DPAD_UP:
			return 1;
			
		case android.view.KeyEvent.KEYCODE_SOFT_RIGHT:
			return -2;
		case android.view.KeyEvent.KEYCODE_SOFT_LEFT: 
			return -1;
			
		case android.view.KeyEvent.KEYCODE_BACK:
			return -5;
			
		case android.view.KeyEvent.KEYCODE_DEL: 
			return -6;
			
		// 35 and 42 are the ASCII codes of '#' and '*', the same values android_char_to_bream
		// returns for those characters.
		case android.view.KeyEvent.KEYCODE_POUND:
			return 35;
			
		case android.view.KeyEvent.KEYCODE_STAR:
			return 42;
			
		case android.view.KeyEvent.KEYCODE_MENU:
			return -11;
			
		case android.view.KeyEvent.KEYCODE_SEARCH:
			return -13;
			
		// Keys ignored by Bream
		case android.view.KeyEvent.KEYCODE_UNKNOWN:
		case android.view.KeyEvent.KEYCODE_HOME:
		case android.view.KeyEvent.KEYCODE_CALL:
		case android.view.KeyEvent.KEYCODE_ENDCALL:
		case android.view.KeyEvent.KEYCODE_VOLUME_UP:
		case android.view.KeyEvent.KEYCODE_VOLUME_DOWN:
		case android.view.KeyEvent.KEYCODE_POWER:
		case android.view.KeyEvent.KEYCODE_CAMERA:
		case android.view.KeyEvent.KEYCODE_CLEAR:
		case android.view.KeyEvent.KEYCODE_ALT_LEFT:
		case android.view.KeyEvent.KEYCODE_ALT_RIGHT:
		case android.view.KeyEvent.KEYCODE_SHIFT_LEFT:
		case android.view.KeyEvent.KEYCODE_SHIFT_RIGHT:
		case android.view.KeyEvent.KEYCODE_TAB:
		case android.view.KeyEvent.KEYCODE_SYM:
		case android.view.KeyEvent.KEYCODE_EXPLORER:
		case android.view.KeyEvent.KEYCODE_ENVELOPE:
		case android.view.KeyEvent.KEYCODE_LEFT_BRACKET:
		case android.view.KeyEvent.KEYCODE_RIGHT_BRACKET:
		case android.view.KeyEvent.KEYCODE_FOCUS:
		case android.view.KeyEvent.KEYCODE_NOTIFICATION:
			return 100;
	    }
	    
	    // Any key not listed above, such as a letter key, ends here with 0 rather than 100.
	    return 0;
	}
	
	/**
	 * Returns its argument unchanged when it is an ASCII digit (0x30 to 0x39), '#' (0x23) or '*'
	 * (0x2A), and 0 for every other character; for example 0x35 ('5') gives 0x35 and 0x41 ('A')
	 * gives 0.
	 */
	public static int android_char_to_bream(int charKey)
	{
	    switch(charKey)
	    {
		case 0x30:
			return 0x30;
		case 0x31: 
			return 0x31;
		case 0x32:
			return 0x32;
		case 0x33:
			return 0x33;
		case 0x34:
			return 0x34;
		case 0x35: 
			return 0x35;
		case 0x36:
			return 0x36;
		case 0x37:
			return 0x37;
		case 0x38:
			return 0x38;
		case 0x39: 
			return 0x39;
			
		case 0x23:
			return 0x23;
		case 0x2A:
			return 0x2A;
	    }
	    
	    return 0;
	}

}
