/*
 * Binds a JTextField to a TextEditorField model: edits are written to the model on focus loss and
 * on every document change, and the model's error is shown as border, color, tooltip and a panel
 * message. setTextEditorField must be called before anything that reads the model; it registers
 * this view with the model, attaches the focus listener and loads the value. updateStateInternally
 * reloads the text with listeners and validation detached so the load does not echo back into the
 * model, then reattaches them. The document filters typed characters through whichever
 * CharacterValidator is current.
 */
package com.callazo.green.toolscommon.properties.swing.fields;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.fields.common.TextEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.components.AbstractValidationDocument;
import com.callazo.green.toolscommon.properties.swing.fields.components.BasicEditableFieldPanel;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseListener;

import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TextSwingEditorField<T extends TextEditorField> implements SwingEditorField
{
    /**
     * Created during field initialization, before the constructor body runs, so an override of
     * createTextField cannot rely on subclass fields being set.
     */
    private JTextField textField = createTextField();
    protected BasicEditableFieldPanel component;
    private FocusAdapter focusAdapter;
    private DocumentAdapter documentAdapter;
    private T textEditorField;
    private AbstractValidationDocument validationDocument;
    private CharacterValidator characterValidator;
    private NoCharacterValidator noCharacterValidator = new NoCharacterValidator();
    private RealCharacterValidator realCharacterValidator = new RealCharacterValidator();
    private String fieldName;
    private boolean isEnabled = true;

    public TextSwingEditorField(String fieldName)
    {
        this(fieldName, null);
    }

    public TextSwingEditorField(String fieldName, Character mnemonic)
    {
        this.fieldName = fieldName;

        // The document reads the characterValidator field at call time, so swapping that field
        // changes filtering without replacing the document.
        validationDocument = new AbstractValidationDocument()
        {
            @Override
            public boolean isValid(char c)
            {
                return characterValidator.isValid(c);
            }
        };
        characterValidator = realCharacterValidator;

        // Validation stays off until the first load; the document listener is not attached here
        // either, so typing before setTextEditorField does not reach saveValue.
        validationDocument.enableValidation(false);
        textField.setDocument(validationDocument);
        component = createEditableFieldPanel(fieldName, textField, mnemonic);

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

    protected BasicEditableFieldPanel createEditableFieldPanel(String fieldName, JTextField textField, Character mnemonic)
    {
        return new BasicEditableFieldPanel(fieldName, mnemonic, textField);
    }

    /**
     * Funnels all three DocumentListener notifications into actUponChange, which does nothing
     * unless overridden, as the constructor's instance does to call saveValue.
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

        public void actUponChange(DocumentEvent e)
        {
        }
    }

    protected JTextField createTextField()
    {
        return new JTextField();
    }

    /**
     * Writes the whole current text into the model, then restyles from whatever error the model
     * now reports.
     */
    private void saveValue()
    {
        textEditorField.setValue(textField.getText());
        checkValidity();
    }

    public void setTextEditorField(T textEditorField)
    {
        this.textEditorField = textEditorField;
        this.textEditorField.addEditorFieldUI(this);
        textField.addFocusListener(focusAdapter);
        updateStateInternally();
    }

    /**
     * Deferred with invokeLater so the reload runs on the event thread, after any event currently
     * being handled.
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
        validationDocument.enableValidation(false);
        // Detaching first stops the setText below from firing saveValue and writing the value back
        // into the model.
        validationDocument.removeDocumentListener(documentAdapter);

        int end = textField.getCaretPosition();
        String text = textEditorField.getValue();
        if (text == null)
            text = "";
        // the stored value is loaded without per-character validation
        characterValidator = noCharacterValidator;
        textField.setText(text);
        characterValidator = realCharacterValidator;

        // Keeps the old caret position where possible: with the caret at 5 and new text "abc" it
        // moves to 2; with empty text it becomes -1 and is clamped to 0.
        if (end > text.length())
            end = text.length() - 1;
        if (end < 0)
            end = 0;
        textField.setCaretPosition(end);

        // Editable only when both the model and this view's own flag allow it.
        enableTextField(textEditorField.isEnabled() && isEnabled);

        validationDocument.enableValidation(true);
        validationDocument.addDocumentListener(documentAdapter);

        checkValidity();
    }

    /**
     * Subclasses can change how the enabled state is shown; here a disabled field also stops
     * painting its background.
     */
    protected void enableTextField(boolean isEnabled)
    {
        textField.setOpaque(isEnabled);
        textField.setEditable(isEnabled);
    }

    public JComponent getComponent()
    {
        return component;
    }

    /**
     * Undoes the listener wiring and the model registration; the null check allows cleanup before
     * any model was set.
     */
    public void cleanup()
    {
        textField.removeFocusListener(focusAdapter);
        validationDocument.removeDocumentListener(documentAdapter);
        validationDocument.enableValidation(false);
        if (textEditorField != null)
            textEditorField.removeEditorFieldUI(this);
    }

    protected void checkValidity()
    {
        // Same mapping as SwingEditorFieldUtility.indicateValidity, except that the no-error
        // border comes from getNoErrorBorder and the panel's error message is shown or hidden too.
        EditorFieldError error = textEditorField.getError();

        Color fgColor = SwingEditorFieldUtility.noErrorTextColor;
        Border border = getNoErrorBorder();
        String tipText = null;

        if (error != null && error.getErrorLevel() != ErrorLevel.None)
        {
            tipText = error.getMessage();
            if (error.getErrorLevel() == ErrorLevel.Fatal)
            {
                border = SwingEditorFieldUtility.fatalErrorTextBorder;
                fgColor = SwingEditorFieldUtility.fatalErrorTextColor;
            }
            else
            {
                border = SwingEditorFieldUtility.warningErrorTextBorder;
                fgColor = SwingEditorFieldUtility.warningErrorTextColor;
            }
            component.setErrorMessage(tipText);
        }
        else
            hideErrorMessage();

        textField.setBorder(border);
        textField.setToolTipText(tipText);
        textField.setForeground(fgColor);

        // The panel message can change size, so the parent is laid out again.
        textField.invalidate();
        textField.getParent().validate();
    }

    /**
     * Hides the panel's error area once the error clears; a subclass may keep its space instead.
     */
    protected void hideErrorMessage()
    {
        component.hideErrorMessage();
    }

    /**
     * Hook for subclasses that want another border when there is no error.
     */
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
        // Selecting all after focusing lets typing replace the whole value.
        textField.requestFocus();
        textField.selectAll();
    }

    private interface CharacterValidator
    {
        boolean isValid(char c);
    }

    /**
     * Asks the model whether a character may be typed; used for normal editing.
     */
    private class RealCharacterValidator implements CharacterValidator
    {
        public boolean isValid(char c)
        {
            return textEditorField.isValidCharacter(c);
        }
    }

    private class NoCharacterValidator implements CharacterValidator
    {
        public boolean isValid(char c)
        {
            return true;
        }
    }

    @Override
    public String toString()
    {
        StringBuilder s = new StringBuilder();
        s.append(fieldName).append("= ");
        s.append(textField.getText());
        if (textEditorField != null)
            s.append(" (").append(textEditorField.getClass().getSimpleName()).append(")");
        else
            s.append(" (no EditorField set yet)");

        return s.toString();
    }

    /**
     * Writes only to the model; the text field is not updated here.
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
    }

    public Font getFont()
    {
        return textField.getFont();
    }

    public boolean isEnabled()
    {
        return isEnabled;
    }

    /**
     * The flag is combined with the model's enabled state on the deferred reload.
     */
    public void setEnabled(boolean enabled)
    {
        isEnabled = enabled;
        updateState();
    }

    public void addFocusListener(FocusListener l)
    {
        textField.addFocusListener(l);
    }

    public void removeFocusListener(FocusListener l)
    {
        textField.removeFocusListener(l);
    }

    public void addMouseListener(MouseListener l)
    {
        textField.addMouseListener(l);
    }

    public void removeMouseListener(MouseListener l)
    {
        textField.removeMouseListener(l);
    }
}
