/*
 * Wraps one display character looked up through BacviewCharacterMap, falling back to the byte
 * itself when no mapping exists.
 */
package com.callazo.green.virtualbacview.comm.command.action;

import com.callazo.green.common.bacview.BacviewCharacterMap;

public class CharacterAction  implements Action
{
	public CharacterAction(byte rawCommandData)
	{
		character = BacviewCharacterMap.getUnicodeEquivalent(rawCommandData);
		if(character == null)
		{
			// Unsupported character: keep a sendable representation
			// by casting it to a Java char
			character = (char)(((short)rawCommandData & 0xFF));
		}

	}
	public Character getCharacter()
	{
		return character;
	}
	@Override
	public byte getRawAction()
	{
		// Returns the low eight bits of the stored char: the input byte in the fallback case,
		// otherwise the low byte of the mapped character.
		return (byte)character.charValue();
	}

	public static boolean isThisActionType(byte rawCommandData)
	{
		return BacviewCharacterMap.isACharacter(rawCommandData);
	}
	private Character character;
}
