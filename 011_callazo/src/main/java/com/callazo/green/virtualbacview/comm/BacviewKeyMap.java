/*
 * Translates AWT virtual key codes into BACview key definitions through a fixed table filled once
 * when the class loads. Keys without an entry make getKey throw rather than return null, so
 * callers need no null check but must pass only mapped codes.
 */
package com.callazo.green.virtualbacview.comm;

import com.callazo.green.virtualbacview.comm.packet.KeyBase;
import com.callazo.green.virtualbacview.comm.packet.KeyPress;

import java.awt.event.KeyEvent;
import java.util.HashMap;

@SuppressWarnings("WeakerAccess")
public class BacviewKeyMap
{
    private static final HashMap<Integer, KeyBase.Key> keyMap = new HashMap<>();

    static
    {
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

        // The End key stands in for the mute key.
        keyMap.put(KeyEvent.VK_END, KeyPress.MUTE_KEY);

        // Control stands in for Fn; BacviewConnection's screen refresh sends VK_CONTROL to get Fn.
        keyMap.put(KeyEvent.VK_CONTROL, KeyPress.FN_KEY);

        keyMap.put(KeyEvent.VK_6, KeyPress.SIX_KEY);

        keyMap.put(KeyEvent.VK_7, KeyPress.SEVEN_KEY);

        keyMap.put(KeyEvent.VK_8, KeyPress.EIGHT_KEY);

        keyMap.put(KeyEvent.VK_9, KeyPress.NINE_KEY);

        keyMap.put(KeyEvent.VK_0, KeyPress.ZERO_KEY);

        keyMap.put(KeyEvent.VK_PERIOD, KeyPress.PERIOD_KEY);

        // 10 is the value of KeyEvent.VK_ENTER in AWT.
        keyMap.put(10, KeyPress.ENTER_KEY);
    }


    /**
     * For example, an unmapped code such as VK_A raises a RuntimeException naming the code.
     */
    public static KeyBase.Key getKey(int virtualKeyCode) throws RuntimeException
    {
        KeyBase.Key key = keyMap.get(virtualKeyCode);

        if (key == null)
        {
            throw new RuntimeException("Virtal key code '" + virtualKeyCode + "' not found in map!");
        }

        return key;
    }
}
