/*
 * Text field for a BACnet port number that tracks two separate states: whether its text differs
 * from the value last passed to initValue, and an error flag that outside code sets. A
 * DocumentListener on the current document recomputes the changed state on every edit and clears
 * the error flag. setHasChanged reports each transition to the registered listener. The border
 * shows the state: red while in error, a blue two-pixel line while changed, and otherwise the
 * look-and-feel border saved at construction. Until initValue is called, the baseline is the empty
 * string.
 */
package com.callazo.green.comm.userinterface.ipconfig;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.FocusEvent;

import javax.swing.BorderFactory;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/** Class that represents the BACnetPort field in the TCP/IP configuration dialog
 * and keeps track of the document's change state and error state.
 */
public class BACnetPortField extends JTextField
{
    private BACnetPortField()
    {
    }

    public BACnetPortField(HasChangedStateChangeListener hasChangedStateChangeListener)
    {
        this.hasChangedStateChangeListener = hasChangedStateChangeListener;
        // Saved before any border change so that both the paint path and resetInErrorState can
        // return to the default look.
        standardBorder = this.getBorder();
        setHorizontalAlignment(SwingConstants.RIGHT);
        // With null, no document is replaced; the call only attaches the change listener to the
        // default document that JTextField created.
        setDocument(null);
    }

    /**
     * The border is recomputed on every paint unless the error state is active, so a red error
     * border is kept; otherwise a blue changed border shows whenever the text differs from its original value.
     */
    @Override
    public void paint(Graphics g)
    {
        if(! inErrorState())
        {
            if(hasChanged())
                setBorder(BorderFactory.createLineBorder(Color.BLUE,2));
            else
                setBorder(standardBorder);
        }

        super.paint(g);
    }

    /**
     * All three events do the same thing: any edit clears the error flag and compares the full
     * text with the original value.
     */
    protected class ChangeListener implements DocumentListener
    {

        public
        void changedUpdate(DocumentEvent e)
        {
            resetInErrorState();
            setHasChanged(isChanged());
        }

        public
        void removeUpdate(DocumentEvent e)
        {
            resetInErrorState();
            setHasChanged(isChanged());
        }

        public
        void insertUpdate(DocumentEvent e)
        {
            resetInErrorState();
            setHasChanged(isChanged());
        }
    }
    private ChangeListener changeListener = new ChangeListener();

    public
    void setDocument( Document doc)
    {
        // A null argument skips replacement, so the listener is detached from the old document
        // only when a new one takes its place.
        if(doc != null)
        {
            if(getDocument() != null)
                getDocument().removeDocumentListener(changeListener);

            super.setDocument(doc);
        }
        
        if(getDocument() != null)
            getDocument().addDocumentListener(changeListener);
    }

    private boolean isChanged()
    {
        return !this.getText().equals(originalValue);
    }

    private static String DEFAULT_VALUE = "";
    private String originalValue = DEFAULT_VALUE;

    private boolean hasChanged = false;

    public interface HasChangedStateChangeListener
    {
        void hasChangedStateChange(BACnetPortField changedField, boolean hasChanged);
    }
    private HasChangedStateChangeListener hasChangedStateChangeListener;

    /**
     * Does nothing unless the state flips, so the listener hears each transition once rather than
     * on every keystroke.
     */
    private void setHasChanged(boolean newState)
    {
        if(hasChanged != newState)
        {
            hasChanged = newState;
            if(hasChangedStateChangeListener != null)
                hasChangedStateChangeListener.hasChangedStateChange(this,hasChanged);

            if(! inErrorState())
            {
                if(hasChanged())
                    setBorder(BorderFactory.createLineBorder(Color.BLUE,2));
                else
                    setBorder(standardBorder);
            }
            revalidate();
            repaint();
        }
    }

    public boolean hasChanged()
    {
        return hasChanged;
    }

    /**
     * setText fires document events while originalValue still holds the old baseline, so listeners
     * may briefly see a changed state; the final setHasChanged(false) settles it once the baseline
     * is updated.
     */
    public void initValue(final String value)
    {
        this.setText(value);
        originalValue = value;
        resetInErrorState();
        setHasChanged(false);
    }

    public void setText(String t)
    {
        super.setText(t);
        resetInErrorState();
    }

    private boolean inErrorState = false;
    private Border standardBorder;

    public boolean inErrorState()
    {
        return inErrorState;
    }

    public void setInErrorState()
    {
        inErrorState = true;
        setBorder(BorderFactory.createLineBorder(Color.RED,2));
        revalidate();
        repaint();
    }

    public void resetInErrorState()
    {
        inErrorState = false;
        setBorder(standardBorder);
        revalidate();
        repaint();
    }

    /**
     * Selecting all text on focus lets a newly typed port replace the old one instead of being
     * inserted into it.
     */
    protected void processFocusEvent(FocusEvent e)
    {
        super.processFocusEvent(e);
        if(e.getID() == FocusEvent.FOCUS_GAINED)
            this.selectAll();
    }
}
