package com.callazo.green.toolscommon.utility.foundation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Generates a reference name from a source text.
 * Also limits the maximum size.
 * Characters that are not allowed are replaced by underscores.
 * Unless it is a global reference, leading digits, '#' and underscores are removed.
 * Runs of underscores are collapsed into one and trailing underscores are removed.
 * All alpha characters are made lower case.
 */
public class ReferenceNameGenerator
{
	private static final char GLOBAL_PREFIX = '#';
	private static final char UNDERSCORE = '_';
	private static final String VALID_SPECIAL_CHARACTERS = "-_";
	private static final int MAXIMUM_CHARACTERS = 40;
	private StringBuilder workingText;
	private final boolean makeGlobalReferenceName;
	@NotNull
	private final String additionalAllowedCharacters;

	public ReferenceNameGenerator(String sourceText, boolean makeGlobalReferenceName)
	{
		this(sourceText, makeGlobalReferenceName, "");
	}

	public ReferenceNameGenerator(@Nullable String sourceText, boolean makeGlobalReferenceName, @NotNull String additionalAllowedCharacters)
	{
		// A null source becomes "", so generate returns "" and never throws.
		this.workingText = new StringBuilder(getNonNullSource(sourceText));
		this.makeGlobalReferenceName = makeGlobalReferenceName;
		this.additionalAllowedCharacters = additionalAllowedCharacters;
	}

	private String getNonNullSource(String sourceText)
	{
		if (sourceText == null)
		{
			return "";
		}
		return sourceText;
	}


	/**
	 * Make a string a reference name.
	 */
	public String generate()
	{
		convertIllegalCharactersToUnderscores();
		handleIllegalFirstCharacter();
		collapseMultipleUnderscores();
		removeTrailingUnderscores();
		makeGlobal();
		limitMaximumLength();
		return getFinalResult();
	}

	private boolean isEmpty() {
		return workingText.length()==0;
	}

	private void makeGlobal()
	{
		// Skipped for empty results, so an all-illegal source never becomes a bare "#".
		if (makeGlobalReferenceName && !isEmpty())
		{
			char firstCharacter = workingText.charAt(0);
			boolean isAlreadyGlobal = (firstCharacter == GLOBAL_PREFIX);
			if (!isAlreadyGlobal)
			{
				// Set as default.
				workingText.insert(0, GLOBAL_PREFIX);
			}
		}
	}

	/**
	 * Places underscores in place of characters that are not allowed.
	 */
	private void convertIllegalCharactersToUnderscores()
	{
		// Replacement keeps the same length, so the index stays aligned.
		for (int index = 0; index < workingText.length(); index++)
		{
			char character = workingText.charAt(index);
			if (!isLegal(character))
			{
				replaceCharacterWithUnderscore(index);
			}
		}
	}

	private void replaceCharacterWithUnderscore(int index) {
		workingText.deleteCharAt(index);
		workingText.insert(index, UNDERSCORE);
	}

	private boolean isLegal(char character) {
		return Character.isDigit(character) ||
				isAsciiLetter(character) ||
				isValidSpecialCharacter(character) ||
				additionalAllowedCharacters.indexOf(character) != -1;
	}

	/**
	 * Only a-z or A-Z.  No accents or other non-english letters.
	 */
	private static boolean isAsciiLetter(char character) {
		// Only ASCII letters pass; an accented letter such as 'é' becomes an underscore, and
		// digits use Character.isDigit, which also accepts non-ASCII digits.
		return ((character >= 'A') && (character <= 'Z')) || ((character >= 'a') && (character <= 'z'));
	}

	private boolean isValidSpecialCharacter(char character) {
		for (int index = 0; index < VALID_SPECIAL_CHARACTERS.length(); index++) {
			char validCharacter = VALID_SPECIAL_CHARACTERS.charAt(index);
			if (validCharacter == character) {
				return true;
			}
		}
		return false;
	}

	private void limitMaximumLength()
	{
		if (workingText.length() > MAXIMUM_CHARACTERS)
		{
			workingText.delete(MAXIMUM_CHARACTERS, workingText.length());
		}
	}

	private void handleIllegalFirstCharacter() {
		// Global names keep their leading characters, so a source starting with '#' keeps it and
		// makeGlobal does not add another.
		if (makeGlobalReferenceName)
		{
			return; // Global names can start with underscores.
		}
		while (removeIllegalFirstCharacter()) {
		}
	}

	private boolean removeIllegalFirstCharacter() {
		if (isEmpty())
		{
			return false;
		}
		char firstCharacter = workingText.charAt(0);
		boolean isFirstCharacterIllegal = isIllegalOrUndesiredNonGlobalFirstCharacter(firstCharacter);
		if (!isFirstCharacterIllegal)
		{
			return false;
		}
		workingText.deleteCharAt(0);
		return true;
	}

	private boolean isIllegalOrUndesiredNonGlobalFirstCharacter(char firstCharacter) {
		return Character.isDigit(firstCharacter) || GLOBAL_PREFIX == firstCharacter || UNDERSCORE == firstCharacter;
	}

	private void collapseMultipleUnderscores()
	{
		// Starts as true, so a leading underscore is also dropped. This affects global names,
		// whose leading underscores are otherwise kept.
		boolean wasLastCharacterUnderscore = true;
		for (int index = 0; index < workingText.length() && workingText.length() > 0; index++)
		{
			char character = workingText.charAt(index);
			if (character == UNDERSCORE)
			{
				if (wasLastCharacterUnderscore)
				{
					workingText.deleteCharAt(index);
					// Steps back after a delete so the character that shifted into this slot is
					// checked too.
					index--;
				}
				// Set the last character as underscore regardless.
				wasLastCharacterUnderscore = true;
			}
			else
			{
				wasLastCharacterUnderscore = false;
			}
		}
	}

	private void removeTrailingUnderscores() {
		while (workingText.length()> 0 && workingText.charAt(workingText.length() - 1) == UNDERSCORE)
		{
			workingText.deleteCharAt(workingText.length() - 1);
		}
	}

	/**
	 * Get the final result in lower case.  Releases the working text, so it can be called only once.
	 */
	public String getFinalResult()
	{
		// Called by generate; a second call throws NullPointerException because the buffer has
		// been released.
		String result = workingText.toString().toLowerCase();
		workingText = null;
		return result;
	}
}
