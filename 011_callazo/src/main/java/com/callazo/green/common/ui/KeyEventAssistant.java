package com.callazo.green.common.ui;

import java.awt.event.KeyEvent;

/**
 * Turns the key names written in resource files into KeyEvent key codes.
 */
public class KeyEventAssistant
{
    /**
     * @param character a single character ("S", "5", "+") or the name of a KeyEvent VK_ constant
     *                  without its prefix ("F1", "DELETE", "enter")
     * @return the key code, or KeyEvent.VK_UNDEFINED for null or an unknown name
     */
    public static int getKeyCode(String character)
    {
        if (character == null || character.length() == 0)
            return KeyEvent.VK_UNDEFINED;
        // A single character maps through its extended key code, so characters without a VK_
        // constant still get a code.
        if (character.length() == 1)
            return KeyEvent.getExtendedKeyCodeForChar(character.charAt(0));
        try
        {
            // Upper-casing lets "enter" match VK_ENTER; the field is static, hence the null
            // target.
            return KeyEvent.class.getField("VK_" + character.toUpperCase()).getInt(null);
        }
        catch (Exception e)
        {
            // A name with no matching VK_ field ends up here.
            return KeyEvent.VK_UNDEFINED;
        }
    }
}
