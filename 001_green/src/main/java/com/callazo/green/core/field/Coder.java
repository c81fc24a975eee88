/*
 * Shared helpers for field value coders. One picks the first supported character encoding, in the
 * device's order, that can represent a string. Another recognises all-ones integer values, and a
 * third reads a node's ALLOWNULL attribute.
 */
package com.callazo.green.core.field;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.DeviceAndObjectCache;

public abstract class Coder
{

    Coder()  {
    }


    /**
     * Example: if the device's list is [0, 5, 4], "café" fails 0 on 'é', moves to 5 and fits
     * there, so 5 is returned; if the list is [0, 5, 1], a CJK string fails 0 and 5, and 1 is
     * returned as the last entry without being checked.
     */
    public static byte findCharacterEncoding(String deviceID, String s) {
        CharacterSetsSupported css = DeviceAndObjectCache.findDeviceEncoding(deviceID);
        byte encoding = css.getLowest();
        int len = s.length();
        outer:
        while (!css.isMax(encoding))
        {
            for (int i = 0; i < len; i++)
            {
                Character.UnicodeBlock cub = Character.UnicodeBlock.of(s.charAt(i));
                if (!css.isCharacterBlockInEncoding(cub, encoding))
                {
                    encoding = css.increment(encoding);
                    continue outer; // couldn't display with this encoding, try another.
                }
            }
            break;  // could display with this encoding - we are finished.
        }
        return encoding;
    }

    boolean invalidIntValue(int size, int value)
    {
        // True only for 0xFF at size 1, 0xFFFF at size 2 (65535), or -1 at size 4; any other size
        // is always false.
        return ((size == 1 && value == 0xFF) || (size == 2 && value == 0xFFFF) || (size == 4 && value == 0xFFFFFFFF));
    }


    boolean getIsAllowNull(CoreNode node)
    {
        // A node without the attribute never allows null.
        if (node.hasAttribute(CoreNode.ALLOWNULL))
            return node.getBooleanAttribute(CoreNode.ALLOWNULL);

        return false;
    }

}
