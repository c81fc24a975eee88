/*
 * Application-modal dialog titled Connection that hosts a ConnectionPanel and lets it run a
 * connection attempt. connect asks the panel to connect, keeps the result for isConnected, and
 * closes the dialog on success.
 */
package com.callazo.green.comm.userinterface.ipconfig;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JDialog;

public class ConnectionDialog extends JDialog
{

    public ConnectionDialog(Window parent)
    {
        super(parent, IPConfigTitle, Dialog.ModalityType.APPLICATION_MODAL);
        init();
    }

    private void init()
    {
        connectionPanel = new ConnectionPanel( this);

        Container contentPane = this.getContentPane();
        this.setSize(new Dimension(200,200));
        contentPane.add(connectionPanel);
    }

    /**
     * Packs the dialog and centers it on its parent before showing it.
     * @param newState
     */
    @Override
    public void setVisible(boolean newState) {
        if(newState == true)
        {
            // Packing replaces the 200 by 200 size set in init with the panel's preferred size
            // before the dialog is centered on its parent.
            pack();
            this.setLocationRelativeTo(this.getParent());
        }
        super.setVisible(newState);
    }

    /** Shows a wait cursor while connecting; hides the dialog on success. */
    public void connect() {
        Cursor priorCursor = this.getCursor();

        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        isConnected = connectionPanel.connect();

        // On success the wait cursor stays on the hidden dialog; on failure the earlier cursor is
        // restored.
        if(isConnected)
            this.setVisible(false);
        else
            this.setCursor(priorCursor);
    }

    private boolean isConnected = false;
    private ConnectionPanel connectionPanel;

    public boolean isConnected()
    {
        return this.isConnected;
    }

    public ConnectionPanel getConnectionPanel()
    {
        return connectionPanel;
    }

    public static final String IPConfigTitle = "Connection";
}
