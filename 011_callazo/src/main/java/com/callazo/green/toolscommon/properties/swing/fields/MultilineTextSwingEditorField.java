/*
 * Edits a text value in a multi-line text area, with an optional gutter of line numbers, and keeps
 * it in step with a TextEditorField in both directions. The constructor builds the widgets and
 * listeners but leaves character validation off. setTextEditorField must be called before anything
 * else, because it binds the model and first loads its value. After that, every document change
 * and every loss of focus pushes the text to the model through saveValue. In the other direction,
 * updateState reloads the text from the model on the event thread, with the document listener
 * detached so the reload does not echo back into the model.
 */
package com.callazo.green.toolscommon.properties.swing.fields;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.fields.common.TextEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.components.AbstractEditableFieldErrorPanel;
import com.callazo.green.toolscommon.properties.swing.fields.components.AbstractValidationDocument;
import com.callazo.green.toolscommon.properties.swing.fields.components.BorderLayoutEditableFieldPanel;
import com.callazo.green.toolscommon.utility.swing.ScrollingGutter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultCaret;
import javax.swing.text.JTextComponent;

public class MultilineTextSwingEditorField<T extends TextEditorField> implements SwingEditorField
{
	/**
	 * Initialized through the overridable createTextArea before any constructor body runs, so an
	 * override must not depend on subclass fields.
	 */
	private JTextComponent textField = createTextArea();
	private AbstractEditableFieldErrorPanel component;
	private FocusAdapter focusAdapter;
	private DocumentAdapter documentAdapter;
	private T textEditorField;
	private AbstractValidationDocument validationDocument;
	/**
	 * Switched between the two validators below; updateStateInternally swaps in the pass-through
	 * one while it loads the model's own text.
	 */
	private CharacterValidator characterValidator;	
	private NoCharacterValidator noCharacterValidator = new NoCharacterValidator();
	private RealCharacterValidator realCharacterValidator = new RealCharacterValidator();
	private String fieldName;
	private boolean showLineNumbers;
	private JTextArea lineNumberField;
	/**
	 * Starts at -1 so the first recalculation never matches and always builds the gutter text.
	 */
	private int lastNumberOfLines = -1;
	/**
	 * Width of the largest shown line number, used to relayout only when the gutter may change
	 * width.
	 */
	private int lastNumberOfLinesDigits = 0;
	private ScrollingGutter scrollingGutter;
	
	public MultilineTextSwingEditorField(String fieldName, boolean showLineNumbers)
	{
		this(fieldName, (Character) null, showLineNumbers);
	}
	
	public MultilineTextSwingEditorField(String fieldName, Character mnemonic, boolean showLineNumbers)
	{
		this.fieldName = fieldName;		
		this.showLineNumbers = showLineNumbers;
		
		// The document asks this anonymous override about each character; it reads
		// characterValidator at call time, so later swaps of that field take effect without
		// rebuilding the document.
		validationDocument = new AbstractValidationDocument()
		{
			@Override
			public boolean isValid(char character)
			{
				return characterValidator.isValid(character);
			}
		};		
		
		characterValidator = realCharacterValidator;
		// Validation stays off until a model is bound, since RealCharacterValidator dereferences
		// textEditorField.
		validationDocument.enableValidation(false);
		textField.setDocument(validationDocument);
		
		JScrollPane scrollPane = new JScrollPane(textField);
		
		createLineNumberPanel();
		
		// Wraps the line-number area with the scroll pane, set for vertical scrolling, and places
		// that gutter west of the text.
		scrollingGutter = new ScrollingGutter(lineNumberField, scrollPane, ScrollingGutter.ScrollDirection.Vertically);
		
		JPanel panel = new JPanel(new BorderLayout()); 
		
		panel.add(scrollingGutter.getComponent(), BorderLayout.WEST); 
		panel.add(scrollPane, BorderLayout.CENTER);
		
		component = createEditableFieldPanel(fieldName, panel, mnemonic);
		
		// Focus loss and each document edit both end in saveValue, so the model follows the text
		// as it is typed. The focus listener is attached only in setTextEditorField.
		focusAdapter = new FocusAdapter()
		{
			@Override
			public void focusLost(FocusEvent e)
			{				
				saveValue();
			}
		};
		
		documentAdapter = new DocumentAdapter() 
		{
			@Override
			public void actUponChange(DocumentEvent e)
			{
				saveValue();
			}
		};	
	}
	
	private Component createLineNumberPanel()
	{
		lineNumberField = new JTextArea();
		lineNumberField.setEditable(false);
		lineNumberField.setBorder(BorderFactory.createEmptyBorder(2, 1, 0, 1));
		lineNumberField.setOpaque(false);
		
		// turn off auto scrolling
		DefaultCaret caret = (DefaultCaret) lineNumberField.getCaret();
		// Because the caret never moves on setText, replacing the number text does not scroll this
		// area by itself; its scrolling follows the text pane through the gutter.
		caret.setUpdatePolicy(DefaultCaret.NEVER_UPDATE);
		lineNumberField.setVisible(showLineNumbers);
		
		return lineNumberField;
	}

	/**
	 * Hook for subclasses to supply a different labelled panel around the editing area.
	 */
	protected AbstractEditableFieldErrorPanel createEditableFieldPanel(String fieldName, JComponent component, Character mnemonic)
	{
		return new BorderLayoutEditableFieldPanel(fieldName, mnemonic, component);
	}
	
	/**
	 * Sends all three kinds of document event to one actUponChange, which does nothing here and is
	 * overridden in the constructor.
	 */
	private class DocumentAdapter implements DocumentListener
	{
		public void changedUpdate(DocumentEvent e)
		{
			actUponChange(e);			
		}

		public void insertUpdate(DocumentEvent e)
		{
			actUponChange(e);		
		}

		public void removeUpdate(DocumentEvent e)
		{
			actUponChange(e);			
		}
		
		public void actUponChange(DocumentEvent e) {}
	}
	
	protected JTextArea createTextArea()
	{
		return new JTextArea();
	}
	
	/**
	 * Writes the text area into the model, then refreshes the error display and the gutter from
	 * the updated state.
	 */
	private void saveValue()
	{
		String text = textField.getText();
		textEditorField.setValue(text);
		checkValidity();
		recalculateLineNumbers();
	}
		
	/**
	 * Registers this UI with the model, so the model can reach it later, then loads the model's
	 * current value.
	 */
	public void setTextEditorField(T textEditorField)
	{
		this.textEditorField = textEditorField;
		this.textEditorField.addEditorFieldUI(this);
		
		textField.addFocusListener(focusAdapter);		
		
		updateStateInternally();
	}
	
	/**
	 * Defers the reload to the Swing event thread, so it may be called from any thread.
	 */
	public void updateState()
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				updateStateInternally();				
			}
		});
	}

	private void updateStateInternally()
	{	
		// Detaching the listener keeps the setText below from calling saveValue and writing the
		// value straight back into the model.
		validationDocument.enableValidation(false);
		validationDocument.removeDocumentListener(documentAdapter);
				
		// remember caret location so we can set it back after setting text
		int caretLocation = textField.getCaretPosition();
		
		String text = textEditorField.getValue();
		
		if (text == null)
		{			
			text = "";
		}
		
		// A stored value holding characters that typing would reject is still loaded whole.
		characterValidator = noCharacterValidator;
		textField.setText(text);
		characterValidator = realCharacterValidator;
		
		if (caretLocation > text.length())
		{
			// Keeps the old caret within the new text. For example, a caret at 10 over a
			// 4-character value becomes 3. For an empty value it becomes -1, which the next check
			// raises to 0.
			caretLocation = text.length() - 1;
		}
		
		if (caretLocation < 0)
		{
			caretLocation = 0;
		}
		
		textField.setCaretPosition(caretLocation);
		
		enableTextField(textEditorField.isEnabled());
		
		// Validation and the listener come back only after the load, so from here on only user
		// edits are filtered and saved.
		validationDocument.enableValidation(true);
		validationDocument.addDocumentListener(documentAdapter);
		
		recalculateLineNumbers();
		checkValidity();
	}
		
	protected void enableTextField(boolean isEnabled)
	{
		textField.setEditable(isEnabled);		
	}
	
	public JComponent getComponent()
	{		
		return component;
	}
	
	public void cleanup()
	{
		textField.removeFocusListener(focusAdapter);
		validationDocument.removeDocumentListener(documentAdapter);
		validationDocument.enableValidation(false);
		
		if (textEditorField != null)
		{
			textEditorField.removeEditorFieldUI(this);
		}
	}
	
	protected void checkValidity()
	{
		EditorFieldError editorFieldError = textEditorField.getError();
		Color foregroundColor = SwingEditorFieldUtility.noErrorTextColor;
		
		String errorMessage = null;
		Border border = getNoErrorBorder();
		
		// A missing error or level None clears the message and keeps the normal border and color.
		// Fatal uses the fatal style, and any other level uses the warning style.
		if (editorFieldError == null || editorFieldError.getErrorLevel() == ErrorLevel.None)
		{			
			component.hideErrorMessage();			
		}
		else
		{			
			errorMessage = editorFieldError.getMessage();
			
			if (editorFieldError.getErrorLevel() == ErrorLevel.Fatal)
			{
				border = SwingEditorFieldUtility.fatalErrorTextBorder;
				foregroundColor = SwingEditorFieldUtility.fatalErrorTextColor;
			}
			else
			{
				border = SwingEditorFieldUtility.warningErrorTextBorder;
				foregroundColor = SwingEditorFieldUtility.warningErrorTextColor;
			}
			
			component.setErrorMessage(errorMessage);
		}
		
		textField.setBorder(border);	
		
		// text fields use tooltip text
		textField.setToolTipText(errorMessage);
		textField.setForeground(foregroundColor);

		textField.invalidate();
		// The border may change the field's insets, so the parent is laid out again at once.
		textField.getParent().validate();		
	}
	
	protected Border getNoErrorBorder()
	{
		return SwingEditorFieldUtility.noErrorTextBorder;
	}
	
	public T getEditorField()
	{
		return textEditorField;
	}
	
	public void requestFocus()
	{
		textField.requestFocus();
	}
	
	private interface CharacterValidator
	{
		boolean isValid(char character);
	}	
	
	private class RealCharacterValidator implements CharacterValidator
	{

		public boolean isValid(char character)
		{
			return textEditorField.isValidCharacter(character);
		}		
	}
	
	private class NoCharacterValidator implements CharacterValidator
	{
		public boolean isValid(char character)
		{
			return true;
		}		
	}
	
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		
		builder.append(fieldName).append("= ");
		builder.append(textField.getText());
		
		if (textEditorField != null)
		{
			builder.append(" (").append(textEditorField.getClass().getSimpleName()).append(")");
		}
		else
		{
			builder.append(" (no EditorField set yet)");
		}
		
		return builder.toString();
	}

	/**
	 * Sets only the model; the text area is refreshed only when updateState or
	 * updateStateInternally reloads it.
	 */
	public void setText(String text)
	{
		textEditorField.setValue(text);		
	}

	public String getText()
	{
		return textEditorField.getValue();
	}

	public void setFont(Font font)
	{
		component.setFont(font);
		textField.setFont(font);
		lineNumberField.setFont(font);
	}
	
	public Font getFont()
	{
		return textField.getFont();
	}
	
	private void recalculateLineNumbers()
	{
		// While hidden, the gutter text is not kept up to date; it is rebuilt on the next save or
		// reload after it is shown again.
		if (!showLineNumbers)
		{
			return;
		}
		
		int numberOfLines = calculateNumberOfLines();
		
		// avoid re-creating the displayed line numbers if we can avoid it
		if (numberOfLines == lastNumberOfLines)
		{
			return;
		}
		
		// The capacity is a first guess; StringBuilder grows as needed.
		StringBuilder builder = new StringBuilder(numberOfLines * 3);
		
		for (int lineNumber = 1; lineNumber <= numberOfLines; lineNumber++)
		{
			builder.append(lineNumber).append('\n');
		}
		
		lineNumberField.setText(builder.toString());
		
		// avoid re-laying out components if we can avoid it
		int numberOfLinesDigits = calculateDigitCount(numberOfLines);
		
		// The gutter's width follows the widest number. Going from 9 to 10 lines adds a digit and
		// needs a relayout, while 10 to 11 needs only a repaint.
		if (numberOfLinesDigits != lastNumberOfLinesDigits)
		{
			component.revalidate();
		}
		
		// remember for next time
		lastNumberOfLines = numberOfLines;
		lastNumberOfLinesDigits = numberOfLinesDigits;
		
		component.repaint();		
	}
	
	private int calculateDigitCount(int numberOfLines)
	{		
		String text = Integer.toString(numberOfLines);
		
		return text.length();
	}

	/**
	 * Counts line breaks plus one. "\r\n" counts as a single break, and a lone '\n' counts too.
	 * For example, "a\r\nb\nc" gives 3, and empty text gives 1.
	 */
	private int calculateNumberOfLines()
	{
		String text = textField.getText();
		int lineNumbers = 1;
		
		// linebreaks may be one or two characters depending on the operating system
		for (int index = 0; index < text.length(); index++)
		{
			char c = text.charAt(index);
			
			if (c == '\n')
			{
				lineNumbers++;
			}
			else if (c == '\r')
			{
				if ( (index + 1) < text.length())
				{
					char nextCharacter = text.charAt(index + 1);
					
					if (nextCharacter == '\n')
					{
						// Skips the '\n' of a "\r\n" pair so the pair is not counted twice.
						index++;
					}
					
					lineNumbers++;
				}
			}
		}
		
		return lineNumbers;
	}

	public boolean isShowLineNumbers()
	{
		return showLineNumbers;
	}

	/**
	 * Only shows or hides the gutter; its numbers are brought up to date by the next
	 * recalculation.
	 */
	public void setShowLineNumbers(boolean showLineNumbers)
	{
		this.showLineNumbers = showLineNumbers;
		lineNumberField.setVisible(showLineNumbers);
	}

}
