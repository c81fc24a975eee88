/*
 * Translates desktop virtual key codes into Bacview keys through a static table that is filled
 * once when the class loads. getKey looks up a code and throws for any code that is not in the
 * table.
 */
package com.callazo.green.virtualbacview.foundation;

import com.callazo.green.virtualbacview.comm.packet.KeyBase;
import com.callazo.green.virtualbacview.comm.packet.KeyPress;

import java.awt.event.KeyEvent;
import java.util.HashMap;

/**
 * Manages a static map of Desktop Virtual key values to SystemComm Bacview key values
 */
public class BacviewKeyMap {
	/**
	 * Written only by the static initializer below; after class loading it is only read.
	 */
	private static final HashMap<Integer, KeyBase.Key> keyMap = new HashMap<Integer, KeyBase.Key>();
	
	static {
		// Function keys F1 to F4 drive the four soft keys.
		keyMap.put(KeyEvent.VK_F1, KeyPress.F1_SOFT_KEY);
		keyMap.put(KeyEvent.VK_F2, KeyPress.F2_SOFT_KEY);
		keyMap.put(KeyEvent.VK_F3, KeyPress.F3_SOFT_KEY);
		keyMap.put(KeyEvent.VK_F4, KeyPress.F4_SOFT_KEY);
		
		keyMap.put(KeyEvent.VK_UP, KeyPress.UP_ARROW_KEY);
		keyMap.put(KeyEvent.VK_DOWN, KeyPress.DOWN_ARROW_KEY);
		keyMap.put(KeyEvent.VK_LEFT, KeyPress.LEFT_ARROW_KEY);
		keyMap.put(KeyEvent.VK_RIGHT, KeyPress.RIGHT_ARROW_KEY);
		
		keyMap.put(KeyEvent.VK_1, KeyPress.ONE_KEY);
		keyMap.put(KeyEvent.VK_2, KeyPress.TWO_KEY);
		keyMap.put(KeyEvent.VK_3, KeyPress.THREE_KEY);
		keyMap.put(KeyEvent.VK_4, KeyPress.FOUR_KEY);
		keyMap.put(KeyEvent.VK_5, KeyPress.FIVE_KEY);
		// End and Alt are mapped to the mute and function keys, since the keyboard has no keys of
		// those names.
		keyMap.put(KeyEvent.VK_END, KeyPress.MUTE_KEY);
		keyMap.put(KeyEvent.VK_ALT, KeyPress.FN_KEY);
		keyMap.put(KeyEvent.VK_6, KeyPress.SIX_KEY);
		keyMap.put(KeyEvent.VK_7, KeyPress.SEVEN_KEY);
		keyMap.put(KeyEvent.VK_8, KeyPress.EIGHT_KEY);
		keyMap.put(KeyEvent.VK_9, KeyPress.NINE_KEY);
		keyMap.put(KeyEvent.VK_0, KeyPress.ZERO_KEY);
		keyMap.put(KeyEvent.VK_PERIOD, KeyPress.PERIOD_KEY);
		keyMap.put(KeyEvent.VK_ENTER, KeyPress.ENTER_KEY);
	}

	/**
	 * An unmapped code raises an unchecked RuntimeException instead of returning null, so callers
	 * must catch it or pass only codes from the table. For example, VK_6 yields SIX_KEY, while
	 * VK_A throws.
	 */
	public static KeyBase.Key getKey(int virtualKeyCode) throws RuntimeException {
		KeyBase.Key key = keyMap.get(virtualKeyCode);
		
		if(key == null)
			throw new RuntimeException("Virtal key code '" + virtualKeyCode + "' not found in map!");
		
		return key;
	}
}
