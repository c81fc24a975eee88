/*
 * Shows an application-modal dialog hosting an IPConfigPanel with Apply and Cancel buttons. The
 * panel reports button presses back to this dialog. Apply runs the panel's apply() under a wait
 * cursor and closes the dialog only on success. Closing always disposes, which shuts down the
 * panel's IpConfig.
 */
package com.callazo.green.comm.userinterface.ipconfig;

import com.callazo.green.comm.bacnet.IpConfig;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.JDialog;

public class IPConfigDialog extends JDialog implements IPConfigPanel.ButtonListener {

    public static final String IPConfigTitle = "IP Config";
    private IPConfigPanel ipConfigPanel;

    public IPConfigDialog(IpConfig ipConfig, Window parentWindow) {
        super(parentWindow, IPConfigTitle, Dialog.ModalityType.APPLICATION_MODAL);

        ipConfigPanel = new IPConfigPanel(ipConfig, this, IPConfigPanel.ButtonType.Apply, IPConfigPanel.ButtonType.Cancel);
        init();
    }

    private void init() {
        Container container = getContentPane();
        // This size is replaced whenever the dialog is shown, because setVisible packs it first.
        setSize(new Dimension(200, 200));
        container.add(ipConfigPanel);
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            pack();
            setLocationRelativeTo(getParent());
        }
        super.setVisible(visible);
    }

    @Override
    public void dispose() {
        // Shuts down whatever IpConfig the panel holds before the window is released.
        IpConfig ipConfig = ipConfigPanel.getIpConfig();
        if (ipConfig != null)
            ipConfig.cleanUpAndShutdown();
        super.dispose();
    }

    @Override
    public void buttonPressed(IPConfigPanel.ButtonType buttonType) {
        if (buttonType == IPConfigPanel.ButtonType.Apply) {
            Cursor normalCursor = getCursor();
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            if (ipConfigPanel.apply()) {
                setVisible(false);
                dispose();
            } else {
                setCursor(normalCursor);
            }
        } else {
            setVisible(false);
            dispose();
        }
    }
}
