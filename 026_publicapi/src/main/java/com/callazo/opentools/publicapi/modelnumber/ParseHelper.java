package com.callazo.opentools.publicapi.modelnumber;

import java.util.ArrayList;
import java.util.List;

public class ParseHelper
{
	/**
	 * Returns false when mainValue or the array is null; a null element in values is skipped
	 * because equals on null is false.
	 */
	public static boolean equalsAnyValue(String mainValue, String ... values)
	{
		if (mainValue == null || values == null)
			return false;

		for (String value : values)
		{
			if(mainValue.equals(value))
				return true;
		}
		
		return false;
	}

	public static boolean equalsAnyValue(char mainValue, char ... values)
	{
		for (char value : values)
		{
			if(mainValue == value)
				return true;
		}
		
		return false;
	}

	public static boolean IsCharacterADigit(char c)
	{
		return Character.isDigit(c);
	}

	/**
	 * Case-insensitive match of the single character at index; an index out of range returns false
	 * instead of throwing.
	 */
	public static boolean isCharacterAtIndex(String sourceText, int index, char ...testCharacters)
	{
		if (index < 0 || index >= sourceText.length())
			return false;

		char actualCharacter = sourceText.charAt(index);

		actualCharacter = Character.toLowerCase(actualCharacter);

		for(int testCharacterIndex = 0; testCharacterIndex < testCharacters.length; testCharacterIndex++)
		{
			char testCharacter = testCharacters[testCharacterIndex];

			testCharacter = Character.toLowerCase(testCharacter);
			
			if (testCharacter == actualCharacter)
				return true;
		}

		return false;
	}

	/**
	 * Each test string is compared whole against the one-character string at index, ignoring case,
	 * so a test string longer than one character never matches.
	 */
	public static boolean isCharacterAtIndex(String sourceText, int index, String ...testCharacters)
	{
		if (index < 0 || index >= sourceText.length())
			return false;

		String actualCharacter = String.valueOf(sourceText.charAt(index));

		for(String testCharacter : testCharacters)
		{
			if(testCharacter.equalsIgnoreCase(actualCharacter))
				return true;
		}

		return false;
	}

	public static boolean isCharacterAtIndexADigit(String sourceText, int index)
	{
		if (index < 0 || index >= sourceText.length())
			return false;

		char actualCharacter = sourceText.charAt(index);

		return Character.isDigit(actualCharacter);
	}

	public static String[] tokenizeString(String stringToParse, String delimeter)
	{
		// Splits on the first character of the delimiter only: the cut skips one character, so a
		// multi-character delimiter leaves its tail at the start of the next token. Non-empty text
		// after the last delimiter is kept as the final token, so "a,b" gives ["a", "b"] and a
		// string with no delimiter gives a single token.
		List<String> tokenList = new ArrayList<String>();

		while(stringToParse.indexOf(delimeter) > -1)
		{
			String token = stringToParse.substring(0, stringToParse.indexOf(delimeter));

			tokenList.add(token);

			stringToParse = stringToParse.substring(stringToParse.indexOf(delimeter) + 1);
		}

		if (stringToParse.length() > 0)
			tokenList.add(stringToParse);

		String[] tokens = new String[tokenList.size()];
		return tokenList.toArray(tokens);
	}
}
