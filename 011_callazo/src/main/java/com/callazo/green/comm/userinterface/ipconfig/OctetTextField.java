package com.callazo.green.comm.userinterface.ipconfig;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class OctetTextField extends JTextField {

    private OctetTextField() {
        super();
    }

    public OctetTextField(HasChangedStateChangeListener hasChangedStateChangeListener) {
        super();
        this.hasChangedStateChangeListener = hasChangedStateChangeListener;
        standardBorder = getBorder();
        setHorizontalAlignment(JTextField.RIGHT);
        // Passing null keeps the default document but still attaches changeListener; a later
        // setDocument with a real document moves the listener off the old one first.
        setDocument(null);
    }

    public void paint(Graphics graphics) {
        if (!inErrorState()) {
            // The blue changed-border is applied only when no red error border is showing, so an
            // error is never hidden by the changed highlight.
            if (highlightIsChanged && hasChanged()) {
                setBorder(BorderFactory.createLineBorder(Color.BLUE,2));
            } else {
                setBorder(standardBorder);
            }
        }
        super.paint(graphics);
    }

    public static interface HasChangedStateChangeListener {
        void hasChangedStateChange(OctetTextField textField, boolean hasChanged);
    }

    protected class ChangeListener implements DocumentListener {
        /**
         * Gives notification that an attribute or set of attributes changed.
         *
         * @param e the document event
         */
        public void changedUpdate(DocumentEvent e) {
            // Any edit clears the red error border, since the value it flagged is gone.
            resetInErrorState();
            setHasChanged(isChanged());
            transferFocus();
        }

        /**
         * Gives notification that a portion of the document has been
         * removed.  The range is given in terms of what the view last
         * saw (that is, before updating sticky positions).
         *
         * @param e the document event
         */
        public void removeUpdate(DocumentEvent e) {
            resetInErrorState();
            setHasChanged(isChanged());
            transferFocus();
        }

        /**
         * Gives notification that there was an insert into the document.  The
         * range given by the DocumentEvent bounds the freshly inserted region.
         *
         * @param e the document event
         */
        public void insertUpdate(DocumentEvent e) {
            resetInErrorState();
            setHasChanged(isChanged());
            transferFocus();
        }

        private void transferFocus() {
            // Three characters is the widest value from 0 to 255, so focus moves on to the next
            // field once an entry is full; this also fires when initValue sets a three-digit text.
            if (getDocument().getLength() == 3) {
                OctetTextField.this.transferFocus();
            }
        }
    }
    private ChangeListener changeListener = new ChangeListener();

    /**
     * Associates the editor with a text document.
     * The currently registered factory is used to build a view for
     * the document, which gets displayed by the editor after revalidation.
     * A PropertyChange event ("document") is propagated to each listener.
     *
     * @param doc the document to display/edit
     * @see #getDocument
     */
    public void setDocument(Document doc) {
        // A null argument skips the replacement but still reaches the add below, so the listener
        // is attached to whatever document is current.
        if (doc != null) {
            if (getDocument() != null) {
                getDocument().removeDocumentListener(changeListener);
            }
            super.setDocument(doc);
        }
        if (getDocument() != null) {
            getDocument().addDocumentListener(changeListener);
        }
    }

    private boolean isChanged() {
        // Compares against the text given to initValue, so typing back the original value clears
        // the changed state.
        return !getText().equals(originalValue);
    }

    private static String DEFAULT_VALUE = "";
    private String originalValue = DEFAULT_VALUE;
    private boolean hasChanged = false;
    private HasChangedStateChangeListener hasChangedStateChangeListener;
    private Border standardBorder;
    private void setHasChanged(boolean hasChanged) {
        // The listener, border and repaint run only on a real flip between changed and unchanged,
        // not on every keystroke.
        if (this.hasChanged != hasChanged) {
            this.hasChanged = hasChanged;
            if (hasChangedStateChangeListener != null) {
                hasChangedStateChangeListener.hasChangedStateChange(this, this.hasChanged);
            }
            if (!inErrorState()) {
                if (highlightIsChanged && hasChanged()) {
                    setBorder(BorderFactory.createLineBorder(Color.BLUE,2));
                } else {
                    setBorder(standardBorder);
                }
            }
            revalidate();
            repaint();
        }
    }

    public boolean hasChanged() {
        return hasChanged;
    }

    public void initValue(String value) {
        // setText fires document events against the old originalValue, so hasChanged is forced
        // back to false after the baseline is updated.
        setText(value);
        originalValue = value;
        resetInErrorState();
        setHasChanged(false);
    }
    
    public void setText(String t) {
        super.setText(t);
        resetInErrorState();
    }

    private boolean inErrorState = false;
    public boolean inErrorState() {
        return inErrorState;
    }

    public void setInErrorState() {
        inErrorState = true;
        setBorder(BorderFactory.createLineBorder(Color.RED,2));
        revalidate();
        repaint();
    }

    public void resetInErrorState() {
        inErrorState = false;
        setBorder(standardBorder);
        revalidate();
        repaint();
    }

    /**
     * Processes focus events occurring on this component by
     * dispatching them to any registered FocusListener objects.
     * <p>This method is not called unless focus events are
     * enabled for this component. Focus events are enabled
     * when one of the following occurs:
     * <ul>
     * <li>A FocusListener object is registered via
     * <code>addFocusListener</code>.
     * <li><code>enableEvents</code> is called with the
     * <code>AWTEvent.FOCUS_EVENT_MASK</code>
     * argument.
     * </ul>
     * <p>If focus events are enabled for a component,
     * the current KeyboardFocusManager determines
     * whether or not a focus event should be
     * dispatched to registered <code>FocusListener</code> objects.
     * If a <code>FocusEvent</code> is sent to a <code>Component</code>,
     * the <code>KeyboardFocusManager</code> can block the event,
     * pass it to the native peer responsible for the <code>Component</code>,
     * or dispatch it to registered <code>FocusListener</code> objects.
     * <p>Selects all text when focus is gained.
     *
     * @see java.awt.event.FocusEvent
     * @see java.awt.event.FocusListener
     * @see java.awt.KeyboardFocusManager
     */
    protected void processFocusEvent(FocusEvent e) {
        super.processFocusEvent(e);
        if (e.getID() == FocusEvent.FOCUS_GAINED) {
            // Selecting all on focus lets the next keystrokes replace the whole value; otherwise a
            // typed digit would be inserted into the existing text and mostly fail the 255 bound.
            selectAll();
        }
    }

    private boolean highlightIsChanged = true;

    public void setHightlightIsChanged(boolean highlightIsChanged) {
        this.highlightIsChanged = highlightIsChanged;
    }
}
