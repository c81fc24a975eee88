/*
 * Binds a Swing combo box to an EnumerationEditorField model: it lists the model's choices, sends
 * picked items and typed text back to the model, and shows the model's error state as a border,
 * text colour, tooltip and panel message. Typing reaches handleUserTyping through a document
 * listener, which decides whether autocomplete applies, passes the text to setValueViaTypedText
 * and schedules a refresh when the stored choice differs from the text. updateStateInternal is the
 * one refresh path, and it detaches both listeners while it rewrites items and text. Listeners are
 * attached only there, after a model is set, so the typing and pick handlers run only once
 * setEnumerationEditorField has been called.
 */
package com.callazo.green.toolscommon.properties.swing.fields;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EnumerationEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.components.AbstractValidationDocument;
import com.callazo.green.toolscommon.properties.swing.fields.components.BasicEditableFieldPanel;
import com.callazo.green.toolscommon.properties.swing.fields.components.ComboBoxTestAssistant;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class EnumerationSwingEditorField<E extends EnumerationEditorField> implements SwingEditorField {
    protected JComboBox comboBox = new JComboBox();

    /**
     * The combo box's own editor text field, or a standalone JTextField if the editor component is
     * not a JTextField.
     */
    private JTextField comboBoxEditor;
    private DocumentListener documentListener;
    private AbstractValidationDocument validationDocument;

    /**
     * Consulted by validationDocument for each character; it is set to the always-true validator
     * during a refresh and to the model-backed one otherwise.
     */
    private CharacterValidator characterValidator;
    private NoCharacterValidator noCharacterValidator = new NoCharacterValidator();
    private RealCharacterValidator realCharacterValidator = new RealCharacterValidator();

    protected BasicEditableFieldPanel component;
    private E enumerationEditorField;

    /**
     * Fixed at construction and reapplied to the combo box on every refresh.
     */
    private boolean isEditable;
    /**
     * Local switch, combined with the model's own enabled flag in updateStateInternal.
     */
    private boolean isEnabled = true;

    private Border noErrorBorder;
    private Border fatalErrorBorder;
    private Border warningErrorBorder;

    private Color noErrorTextColor;
    private Color fatalErrorTextColor;
    private Color warningErrorTextColor;

	private ActionListener comboBoxActionListener;

    public EnumerationSwingEditorField(String header, boolean isEditable) {
        this.isEditable = isEditable;

        setupComboBox(header);

        // The default border is captured from the same component that checkValidity later
        // decorates: the editor component when editable, the combo box itself otherwise.
        if (isEditable)
            noErrorBorder = ((JComponent) comboBox.getEditor().getEditorComponent()).getBorder();
        else
            noErrorBorder = comboBox.getBorder();

        fatalErrorTextColor = Color.red;
        warningErrorTextColor = Color.yellow.darker();

        // A one-pixel coloured line plus a one-pixel empty inset.
        fatalErrorBorder = BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(fatalErrorTextColor),
                BorderFactory.createEmptyBorder(1, 1, 1, 1));

        warningErrorBorder = BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(warningErrorTextColor),
                BorderFactory.createEmptyBorder(1, 1, 1, 1));

        // Captured before any error colour is applied, so it restores the look-and-feel default.
        noErrorTextColor = comboBox.getForeground();
    }

    protected void setupComboBox(String header) {
        component = createEditableFieldPanel(header, comboBox, null);

        try {
            // The cast can fail for a custom editor; the fallback keeps comboBoxEditor non-null so
            // later calls still have a target.
            comboBoxEditor = (JTextField) comboBox.getEditor().getEditorComponent();
        } catch (Exception e) {
            e.printStackTrace();
            comboBoxEditor = new JTextField();
        }

        documentListener = new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                // Plain text components do not fire these events
                handleUserTyping(0, false);
            }

            public void insertUpdate(DocumentEvent e) {
                // The caret lands after the inserted text, e.g. inserting 3 characters at offset 2
                // gives 5.
                int caretOffset = e.getOffset() + e.getLength();
                handleUserTyping(caretOffset, false);
            }

            public void removeUpdate(DocumentEvent e) {
                // Removals never autocomplete, so deleting a completed suffix does not bring it
                // straight back.
                int caretOffset = e.getOffset() - e.getLength();
                handleUserTyping(caretOffset, true);
            }
        };

        comboBoxActionListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				handleComboBoxItemPicked();
			}
		};

        // Delegating through characterValidator lets the filtering change by swapping one field
        // instead of replacing the document.
        validationDocument = new AbstractValidationDocument() {
            @Override
            public boolean isValid(char character) {
                return characterValidator.isValid(character);
            }
        };

        // Validation stays off and no document listener is attached until the first
        // updateStateInternal call.
        characterValidator = realCharacterValidator;
        validationDocument.enableValidation(false);
        comboBoxEditor.setDocument(validationDocument);
    }

    protected BasicEditableFieldPanel createEditableFieldPanel(String fieldName, JComboBox comboBox, Character mnemonic) {
        return new BasicEditableFieldPanel(fieldName, mnemonic, comboBox);
    }

    /**
     * A choice object goes straight to the model, null clears the value through the String
     * overload, and any other item is passed on as its text.
     */
    private void handleComboBoxItemPicked() {
        // When the user selects a new value, store it
        Object value = comboBox.getModel().getSelectedItem();
        if (value instanceof EnumerationEditorField.EnumerationChoice) {
            final EnumerationEditorField.EnumerationChoice newValue = (EnumerationEditorField.EnumerationChoice)value;

            enumerationEditorField.setValue(newValue);
        }
        else if (value == null) {
            enumerationEditorField.setValue((String) null);
        }
        else {
            enumerationEditorField.setValue(value.toString());
        }
    }

    /**
     * Autocomplete applies only when the caret is at or past the end of the text with no
     * selection, or when a selection begins at the caret. E.g. text "ab" with caret 2
     * autocompletes; caret 1 does not.
     */
    private void handleUserTyping(int caretPosition, boolean forceNoAutoComplete) {
        final String typedText = comboBoxEditor.getText();

        boolean autoComplete = false;

        int selectionStart = comboBoxEditor.getSelectionStart();
        int selectionEnd = comboBoxEditor.getSelectionEnd();

        if (!forceNoAutoComplete) {
            if (selectionStart == selectionEnd) {
                if (caretPosition >= typedText.length()) {
                    autoComplete = true;
                }
            } else {
                autoComplete = selectionStart == caretPosition;
            }
        }

        final EnumerationEditorField.TypedTextResults typedTextResults =
                enumerationEditorField.setValueViaTypedText(typedText, caretPosition, autoComplete);

        final boolean finalAutoComplete = autoComplete;

        final EnumerationEditorField.EnumerationChoice currentChoice = typedTextResults.getCurrentChoice();
        if (currentChoice != null) {
            String storedValue = currentChoice.toString();
            if (!typedText.equals(storedValue)) {
                // Swing does not allow a document to be changed from inside its own listener, so
                // the rewrite to the stored text is queued on the event thread.
                SwingUtilities.invokeLater(new Runnable () {
                    public void run() {
                        // Updating state modifies the text field and thus could update the selection information.
                        updateStateInternal();
                        
                        if (finalAutoComplete && typedTextResults.hasSelection()) {
                            // Setting the caret to the end and moving it to the start selects that
                            // range, leaving the caret at the starting location.
                            comboBoxEditor.setCaretPosition(typedTextResults.getEndingSelectionLocation());
                            comboBoxEditor.moveCaretPosition(typedTextResults.getStartingSelectionLocation());
                        }
                    }
				});
            }
        }

        // Runs at once, even when the text rewrite is deferred.
        checkValidity();
    }

    public void setEnumerationEditorField(E enumerationEditorField) {
        this.enumerationEditorField = enumerationEditorField;
        // Registers this editor with the model before the first synchronous refresh.
        this.enumerationEditorField.addEditorFieldUI(this);
        updateStateInternal();
    }

    public void updateState() {
        // Queued on the event dispatch thread, so the refresh runs after the current event
        // finishes.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                updateStateInternal();
            }
        });
    }

    protected void updateStateInternal() {
        if (enumerationEditorField == null)
            return;

        // Validation, both listeners and the character filter are switched off first, so the
        // programmatic text and item changes below are neither filtered nor fed back into the
        // model.
        validationDocument.enableValidation(false);
        validationDocument.removeDocumentListener(documentListener);
		comboBox.removeActionListener(comboBoxActionListener);
        characterValidator = noCharacterValidator;

        // Saved before the text is replaced and restored below only if it still fits. E.g. caret 5
        // with new text "abc" is left where setText put it.
        int caretPosition = comboBoxEditor.getCaretPosition();

        comboBox.setEditable(isEditable);

        comboBox.setEnabled(enumerationEditorField.isEnabled() && isEnabled);

        populateChoices();

        String textValue = "";
        EnumerationEditorField.EnumerationChoice choice = enumerationEditorField.getCurrentChoice();

        if (choice == null || choice.toString() == null)
            textValue = "";
        else
            textValue = choice.toString();

        // A null choice clears the selection.
        comboBox.setSelectedItem(choice);

        if (choice != null)
            comboBoxEditor.setText(textValue);
        else
            comboBoxEditor.setText("");

        if (caretPosition <= textValue.length())
            comboBoxEditor.setCaretPosition(caretPosition);

        checkValidity();

        // Re-enabled in the reverse order. The document listener is attached only for editable
        // fields, since a non-editable combo has no typed input.
        characterValidator = realCharacterValidator;
        validationDocument.enableValidation(true);
        if (isEditable) {
            validationDocument.addDocumentListener(documentListener);
        }
		comboBox.addActionListener(comboBoxActionListener);
    }

    private void populateChoices() {
        try {
            // Runs while the action listener is detached, so clearing and refilling do not count
            // as user picks. An exception is printed and swallowed, and it can leave the list
            // partly filled.
            comboBox.removeAllItems();
            List<? extends EnumerationEditorField.EnumerationChoice> choices = enumerationEditorField.getChoices();
            Iterator<? extends EnumerationEditorField.EnumerationChoice> iterator = choices.iterator();
            while (iterator.hasNext()) {
                EnumerationEditorField.EnumerationChoice choice = iterator.next();
                comboBox.addItem(choice);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null error or level None gives the default look. Fatal gets red, and any other level gets
     * the warning style. A null message clears the tooltip.
     */
    private void checkValidity() {
        EditorFieldError editorFieldError = enumerationEditorField.getError();

        Color foregroundColor = noErrorTextColor;
        String errorMessage = null;
        Border border = noErrorBorder;

        if (editorFieldError != null && editorFieldError.getErrorLevel() != ErrorLevel.None) {
            errorMessage = editorFieldError.getMessage();

            if (editorFieldError.getErrorLevel() == ErrorLevel.Fatal) {
                border = fatalErrorBorder;
                foregroundColor = fatalErrorTextColor;
            } else {
                border = warningErrorBorder;
                foregroundColor = warningErrorTextColor;
            }

            component.setErrorMessage(errorMessage);
        }
        else
            component.hideErrorMessage();

        // Decorates the component whose border was captured as noErrorBorder for this mode.
        if (comboBox.isEditable())
            ((JComponent) comboBox.getEditor().getEditorComponent()).setBorder(border);
        else
            comboBox.setBorder(border);

        comboBox.setToolTipText(errorMessage);
        comboBox.getEditor().getEditorComponent().setForeground(foregroundColor);
    }

    public JComponent getComponent() {
        return component;
    }

    /**
     * Detaches listeners and unregisters from the model; the model reference itself is kept.
     */
    public void cleanup() {
		comboBox.removeActionListener(comboBoxActionListener);
        validationDocument.removeDocumentListener(documentListener);
        validationDocument.enableValidation(false);
        if (enumerationEditorField != null)
            enumerationEditorField.removeEditorFieldUI(this);
    }

    public E getEditorField() {
        return enumerationEditorField;
    }

    public void requestFocus() {
        comboBox.requestFocus();
    }

    public String getText() {
        return comboBoxEditor.getText();
    }

    public int getCaretPosition() {
        return comboBoxEditor.getCaretPosition();
    }

    public int getSelectionStart() {
        return comboBoxEditor.getSelectionStart();
    }

    public int getSelectionEnd() {
        return comboBoxEditor.getSelectionEnd();
    }

    public Object getValueOfCurrentChoice() {
        return enumerationEditorField.getValueOfCurrentChoice();
    }

    public void simulateTyping(char c, int caretLocation) {
        simulateTyping(c, caretLocation, -1, -1);
    }

    /**
     * caretLocation counts the position just after the new character, e.g. 'x' at 3 into "abcd"
     * gives "abxcd". Positions are clamped to the old text length, -1 skips the selection, and
     * setText then fires the document events as real typing would.
     */
    public void simulateTyping(char c, int caretLocation, int selectionStart, int selectionEnd) {
        String originalText = comboBoxEditor.getText();

        StringBuilder builder = new StringBuilder(originalText);
        builder.insert(caretLocation - 1, c);

		caretLocation = Math.min(caretLocation - 1, originalText.length());
		selectionStart = Math.min(selectionStart, originalText.length());
		selectionEnd = Math.min(selectionEnd, originalText.length());

        if (selectionStart != -1)
            comboBoxEditor.setSelectionStart(selectionStart);
        if (selectionStart != -1)
            comboBoxEditor.setSelectionEnd(selectionEnd);
        comboBoxEditor.setCaretPosition(caretLocation);
        comboBoxEditor.setText(builder.toString());
    }

	/**
	 * Checked failures are printed and rethrown unchecked.
	 */
	public void simulateClick(String displayNameOfItemToClick) {

        try {
            ComboBoxTestAssistant.simulateClick(comboBox, displayNameOfItemToClick);
			return;

        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("unexpected exception: " + e);
        }
    }

	public void setListCellRenderer(ListCellRenderer listCellRenderer) {
		comboBox.setRenderer(listCellRenderer);
	}

    private interface CharacterValidator {
        public boolean isValid(char character);
    }

    /**
     * Defers to the model's per-character rule.
     */
    private class RealCharacterValidator implements CharacterValidator {
        public boolean isValid(char character) {
            return enumerationEditorField.isValidCharacter(character);
        }
    }

    /**
     * Accepts everything; used while updateStateInternal rewrites the text.
     */
    private class NoCharacterValidator implements CharacterValidator {
        public boolean isValid(char character) {
            return true;
        }
    }

    public void setFont(Font font) {
        component.setFont(font);
        comboBox.setFont(font);
    }

    public boolean isEnabled() {
        return isEnabled;
    }

    /**
     * The combo box is enabled only when both this flag and the model's flag are true, applied on
     * the next queued refresh.
     */
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;
        updateState();
    }

    /**
     * Attached to the editor text field, not to the combo box.
     */
    public void addMouseListener(MouseListener mouseListener) {
        comboBoxEditor.addMouseListener(mouseListener);
    }

    public void removeMouseListener(MouseListener mouseListener) {
        comboBoxEditor.removeMouseListener(mouseListener);
    }
}
