package com.callazo.green.common.ui;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * This class provides validation support for naming files in file choosers.  It is designed for
 * when File -> Save-as ... and File->Open ... file choosers to get a validated file name.
 * <br>
 * The JTextField where file names are entered is not exposed by JFileChooser, so the component tree
 * of the file chooser is searched for the first JTextField.
 * <li>
 * setUpSaveNameFieldValidation(JFileChooser fileChooser) takes a new JFileChooser and fixes up the one JTextField
 * that it finds to have focus listening and to prevent invalid characters being typed.  If you do not call this
 * method to setup a new JFileChooser the JTextField does not get validation in the file chooser, and invalid
 * characters can pass into the file name.
 */
public class FileChooserSaveNameValidator
{
	/**
	 * Called to set up listeners and validation in a FileChooser.
     *
	 * @param fileChooser  The file chooser.
     * @param languageInfo the languageInfo that controls locale specific things.
     * @return true if the JTextField to validate was found, false otherwise.
	 */
	public static boolean setUpSaveNameFieldValidation(JFileChooser fileChooser, LanguageInfo languageInfo)
	{
		// This is a depth-first search that takes the first JTextField found, so it relies on the
		// look and feel placing the name field before any other text field.
		JTextField validatedTextField = getFileNameField(fileChooser);
		if(validatedTextField != null)
		{
			validatedTextField.addFocusListener(new ValidatingFocusListener());
			// Replacing the document discards any text already in the field, so this should be
			// called before the chooser is shown.
			validatedTextField.setDocument(new ValidatingDocument(validatedTextField, languageInfo));
			return true;
		}
		return false;
	}

    /**
     *
     * @param fileNameFieldCandidate to recurse down until we find a JTextField
     * @return the JTextField that is the real JTextField to be validated.   Null if not found.
     */
	private static JTextField getFileNameField(Component fileNameFieldCandidate)
	{
		if(fileNameFieldCandidate instanceof JTextField)
		{
			return(JTextField)fileNameFieldCandidate;
		}
		if (fileNameFieldCandidate instanceof Container)
		{
			for (Component candidate : ((Container)fileNameFieldCandidate).getComponents())
			{
				JTextField textField = getFileNameField(candidate);
				if (textField != null)
					return textField;
			}
		}
		return null;
	}

	/**
	 * Listens for illegal characters being typed into the file chooser name field and pops up
	 * a validation error.
	 */
	private static class ValidatingDocument extends PlainDocument
	{
		public ValidatingDocument(JTextField validatedTextField, LanguageInfo languageInfo)
		{
			this.validatedTextField = validatedTextField;
			this.languageInfo = languageInfo;
		}

		/**
		 * Each inserted string is checked as a whole, so a paste containing one forbidden
		 * character is rejected entirely, not filtered.
		 */
		public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
		{
			Matcher matcher = pattern.matcher(str);
			if(matcher.find())
			{
				// The jTextField will in effect beep when trying to enter a illegal character, but this code makes it immediate.
				Toolkit.getDefaultToolkit().beep();
				ValidationPopup.popupValidationTip(validatedTextField, languageInfo.getText("file-name.invalid-character"));
			}
			else
			{
				super.insertString(offs, str, a);
				ValidationPopup.hideValidationTip();
			}
		}

		private JTextField validatedTextField;

		/**
		 * The pattern is compiled when the document is created, so it sees the
		 * regularExpressionString already adjusted by the static block.
		 */
		Pattern pattern = Pattern.compile(regularExpressionString);
		private LanguageInfo languageInfo;
	}

	/**
	 * Listens for focus loss - to clear any validation tips.
	 */
	private static class ValidatingFocusListener implements FocusListener
	{
		public void focusGained(FocusEvent e)
		{
		}

		public void focusLost(FocusEvent e)
		{
			ValidationPopup.hideValidationTip();
		}
	}

	/**
	 * The forbidden set is: slash, apostrophe, less-than, greater-than, backslash and comma. The
	 * backslash is escaped twice, once for Java and once for the regex.
	 */
	private static String regularExpressionString = "[/'<>\\\\,]+";

	static
	{
        // Don't prohibit the platform's file separator.
        StringBuffer sb = new StringBuffer(regularExpressionString);
		// The platform separator is removed from the character class so users can type paths. On
		// Windows this removes the backslash, but the regex still works because the second
		// backslash escape is removed too, leaving a valid class.
		while(sb.indexOf(File.separator) > -1)
		{
			sb.deleteCharAt(sb.indexOf(File.separator));
		}
		regularExpressionString = sb.toString();
	}
}
