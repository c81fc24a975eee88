package com.callazo.green.common;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

public class CJDialogEx extends JDialog
{
    /**
     * Stays CANCEL unless close is called with another value, so closing the window also reports
     * CANCEL.
     */
    protected int returnValue = CANCEL;
    public static final int OK = 1;
    public static final int CANCEL = 2;


    public CJDialogEx()
    {
        super();
        equateEscapeWithClose();
    }

    public CJDialogEx(JFrame parentFrame, boolean modal)
    {
        super(parentFrame, modal);
        equateEscapeWithClose();
    }

    public CJDialogEx(JDialog parentDialog, boolean modal)
    {
        super(parentDialog, modal);
        equateEscapeWithClose();
    }


    public CJDialogEx(Window parent, Dialog.ModalityType modalityType)
    {
        super(parent, modalityType);
        equateEscapeWithClose();
    }

    private void equateEscapeWithClose()
    {
        JRootPane rootPane = this.getRootPane();
        // Escape anywhere in the focused window closes the dialog through close(CANCEL).
        rootPane.registerKeyboardAction(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent actionEvent)
            {
                close(CANCEL);
            }
        },KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        JComponent.WHEN_IN_FOCUSED_WINDOW);
    }



    /**
     * Shows this dialog.
     *
     * @return value indicates what action to do, OK or CANCEL
     */
    public int showDialog()
    {
        setLocationRelativeTo(getOwner());
        // For a modal dialog this call blocks until close hides it, so returnValue is already set
        // when it returns.
        setVisible(true);
        return(returnValue);
    }

    public int showDialogAndPack()
    {
        // Packing comes first, so the dialog is shown laid out and placed at its packed size.
        pack();
        setLocationRelativeTo(getOwner());
        setVisible(true);
        return(returnValue);
    }



    /**
     * This method is used by JDialog based classes when closing. This method will
     * cause the dialog to be both not visible and disposed.
     *
     * @param returnValue this returnValue is returned by showDialog when it returns.
     */
    public void close(int returnValue)
    {
        this.returnValue = returnValue;

        setVisible(false);
        // Dispose frees the native resources; the dialog can be shown again, but it must be laid
        // out again first.
        dispose();
    }


}
