/*
 * Keeps the character-set codes a device supports in a fixed escalation order.
 * Coder.findCharacterEncoding steps through that order and uses this class to check whether each
 * Unicode block of a string fits the current set.
 */
package com.callazo.green.core.field;

import java.util.ArrayList;

public class CharacterSetsSupported
{
    ArrayList CSSupported = new ArrayList();

    public CharacterSetsSupported(boolean ANSI, boolean DBCS, boolean JIS, boolean UCS4, boolean UCS2, boolean ISO8859)
    {
        // The order of adding, not the code values, sets the order increment follows: ANSI,
        // ISO8859, UCS2, DBCS, JIS, UCS4, leaving out any flag that is false.
        if (ANSI)       CSSupported.add(new Byte((byte) 0));
        if (ISO8859)    CSSupported.add(new Byte((byte) 5));
        if (UCS2)       CSSupported.add(new Byte((byte) 4));
        if (DBCS)       CSSupported.add(new Byte((byte) 1));
        if (JIS)        CSSupported.add(new Byte((byte) 2));
        if (UCS4)       CSSupported.add(new Byte((byte) 3));
    }

    public boolean isMax(byte encoding)
    {
        // The widest set is the last one added.
        return (encoding == ((Byte)CSSupported.get(CSSupported.size() -1)).byteValue());
    }

    public byte increment(byte encoding)
    {
        // The last code, or a code not in the list, comes back unchanged; otherwise the next entry
        // in the list is returned.
        if (isMax(encoding))
            return encoding;
        for (int i = 0; i < CSSupported.size(); i++)
        {
            if (encoding == ((Byte)CSSupported.get(i)).byteValue())
                return ((Byte)CSSupported.get(i+1)).byteValue();
        }
        return encoding;
    }

    public boolean isCharacterBlockInEncoding(Character.UnicodeBlock cd, byte encoding)
    {
        // Only codes 4, 5 and 0 can ever return true; any other code rejects every block.
        if (encoding == 4)   // We are in UCS2...everything fits
            return true;
        else if (encoding == 5) {
            if (cd == Character.UnicodeBlock.BASIC_LATIN || cd == Character.UnicodeBlock.LATIN_1_SUPPLEMENT)
                return true;
        }
        else if (encoding == 0)
        {
            if (cd == Character.UnicodeBlock.BASIC_LATIN)
                return true;
        }
        return false;
    }

    public byte getLowest()
    {
        return ((Byte)CSSupported.get(0)).byteValue();
    }


}
