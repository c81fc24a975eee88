package com.callazo.green.virtualbacview.comm.command.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.callazo.green.virtualbacview.comm.GCommandOptomux;

import java.util.List;

import org.junit.Test;

/**
 * Each test builds its frames by hand and checks what ActionFactory makes of them.
 */
public class ActionFactoryDisplayCommandTest
{
    /** A command pair is two hex characters with bit 7 set; a character pair is plain hex. */
    private static byte[] command(int value)
    {
        // Zero-padded uppercase hex. 0x0E gives "0E" and 0xC3 gives "C3". Only the first two
        // characters are used, so values must stay within 0..255.
        String hex = String.format("%02X", value);
        // Setting bit 7 on each ASCII digit marks the pair as a command. For example, '0' (0x30)
        // becomes 0xB0.
        return new byte[] { (byte) (hex.charAt(0) | 0x80), (byte) (hex.charAt(1) | 0x80) };
    }

    private static Action build(byte[] pair, int lcd)
    {
        return ActionFactory.buildAction(pair[0], pair[1], (byte) lcd);
    }

    @Test
    public void gCommandDecodesIntoDisplayActions()
    {
        // '>' "00" 'G', LCD "02", length "0C" (five pairs and the check sum), move to the second
        // line's column 3, clear, display on with cursor, then "Hi"
        byte[] move = command(0x80 | 0x43), clear = command(0x01), display = command(0x0E);
        // '4','8' and '6','9' are the plain character pairs 0x48 'H' and 0x69 'i'. The length "0C"
        // is 12: five pairs of two and the two check sum characters.
        byte[] data = { '>', '0', '0', 'G', '0', '2', '0', 'C',
                move[0], move[1], clear[0], clear[1], display[0], display[1], '4', '8', '6', '9', '0', '0', '\r' };

        List<Action> actions = new GCommandOptomux(data).getCommandList();

        assertEquals(5, actions.size());
        // second line starts at 0x40 = 40; LCD 2 adds 80
        assertEquals(40 + 3 + 80, ((MoveCursorAction) actions.get(0)).getCursorIndex());
        assertTrue(actions.get(1) instanceof ClearDisplayAreaAction);
        assertTrue(((DisplayOnOffAction) actions.get(2)).isCursorDisplayOn());
        assertEquals(Character.valueOf('H'), ((CharacterAction) actions.get(3)).getCharacter());
        assertEquals(Character.valueOf('i'), ((CharacterAction) actions.get(4)).getCharacter());
    }

    @Test
    public void charactersAfterAnUnsupportedCommandAreDroppedUntilASupportedOne()
    {
        // These calls share state inside ActionFactory, so they must run in this order.
        assertTrue(build(command(0x06), 1) instanceof EntryModeSetAction);
        // define characters (0x40): its pattern bytes must not reach the display
        assertNull(build(command(0x40), 1));
        // Pattern bytes after the unsupported command give no action at all.
        assertNull(build(new byte[] { '1', 'F' }, 1));
        // Even the pair for 'A' is dropped while that state lasts.
        assertNull(build(new byte[] { '4', '1' }, 1));
        // a cursor move makes characters count again
        assertTrue(build(command(0x80), 1) instanceof MoveCursorAction);
        // The same pair that gave null before now yields 'A'.
        assertEquals(Character.valueOf('A'), ((CharacterAction) build(new byte[] { '4', '1' }, 1)).getCharacter());
    }
}
