/*
 * Menu action that stops the virtual Bacview, asks for new start-up settings, starts it again and
 * reports how the new connection went. restart() pre-fills a new StartUpParametersDialog with the
 * current row count and port and blocks on it, since it is modal. It then passes the chosen
 * values, with itself as listener, to RestartGrunt.start. The listener callback reads the row
 * count back from that same dialog, so restart must have run before any event arrives.
 */
package com.callazo.green.virtualbacview.userinterface.actions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.virtualbacview.comm.BacviewConnectionEvent;
import com.callazo.green.virtualbacview.foundation.Foundation;
import com.callazo.green.virtualbacview.foundation.VirtualBacview;
import com.callazo.green.virtualbacview.foundation.grunts.RestartGrunt;
import com.callazo.green.virtualbacview.userinterface.BacviewFrame;
import com.callazo.green.virtualbacview.userinterface.StartUpParametersDialog;

import gnu.io.CommPortIdentifier;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

public class RestartAction extends InternationalizedAbstractAction implements VirtualBacview.VirtualBacviewConnectionListener {

    private RestartGrunt restartGrunt;
    private Foundation foundation;
    private BacviewFrame bacviewFrame;
    private LanguageInfo languageInfo;

    /**
     * Kept after restart() returns, because bacviewConnectionEvent reads the requested row count
     * from it.
     */
    private StartUpParametersDialog startUpParametersDialog;

    public RestartAction(RestartGrunt iRestartGrunt, Foundation iFoundation, BacviewFrame iParentContainer, LanguageInfo iLanguageInfo) {
        super(iLanguageInfo, "virtualbacview.menu.title.restart", null, "virtualbacview.menu.mnemonic.restart", null, null);

        restartGrunt = iRestartGrunt;
        foundation = iFoundation;
        bacviewFrame = iParentContainer;
        languageInfo = iLanguageInfo;
    }

    public void actionPerformed(ActionEvent iActionEvent) {
        restart();
    }

    public void restart() {
        // Stop the virtual Bacview
        //
        restartGrunt.stop();
        // Display the start up parameters dialog
        //
        startUpParametersDialog = new StartUpParametersDialog(bacviewFrame, languageInfo);
        // A new dialog is built for every restart rather than reused, so each one opens pre-filled
        // with the values currently in use.
        startUpParametersDialog.setRowCount(foundation.getVirtualBacview().getRowCount());
        CommPortIdentifier oldPort = foundation.getVirtualBacview().getCommPort();
        startUpParametersDialog.setCommPort(oldPort);
        // Blocks until the dialog's close() accepts a row count from 4 to 100.
        startUpParametersDialog.setVisible(true);
        // Retrieve the row count and comm port
        //
        int RowCount = startUpParametersDialog.getRowCount();
        // The values are read only after the modal dialog has closed. This action is then handed
        // to the grunt as its connection listener, together with the fixed value 40.
        CommPortIdentifier newPort = startUpParametersDialog.getCommPort();
        // Restart the application
        //
        restartGrunt.start(this, RowCount, 40, newPort);

    }

    /**
     * A connection failure shows an error dialog. An open of type StandardRowCount shows a notice
     * when the requested row count is above VirtualBacview.DEFAULT_ROW_COUNT. Other event and open
     * types show nothing.
     */
    public void bacviewConnectionEvent(BacviewConnectionEvent iEvent) {
        if (iEvent.getEventType() == BacviewConnectionEvent.EventType.ConnectionFailure) {
            JOptionPane.showMessageDialog(bacviewFrame, languageInfo.getText("virtualbacview.connection.error.message"), "ERROR", JOptionPane.ERROR_MESSAGE);
        } else if (iEvent.getEventType() == BacviewConnectionEvent.EventType.ConnectionOpen) {
            if (iEvent.getOpenType() == BacviewConnectionEvent.OpenType.StandardRowCount) {
                int RowCount = startUpParametersDialog.getRowCount();
                if (RowCount > VirtualBacview.DEFAULT_ROW_COUNT) {
                    JOptionPane.showMessageDialog(bacviewFrame, languageInfo.getText("virtualbacview.connection.greaterthan4rowsnotsupported.message"), "ERROR", JOptionPane.INFORMATION_MESSAGE);
                }
            }
          }
    }
}
