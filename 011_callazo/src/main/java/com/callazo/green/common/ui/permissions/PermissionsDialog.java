package com.callazo.green.common.ui.permissions;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.permissions.FilePermissionsEditor;
import com.callazo.green.common.foundation.permissions.Manager;
import com.callazo.green.common.foundation.permissions.PermissionsEditor;
import com.callazo.green.common.foundation.permissions.ProcessIdentity;
import com.callazo.green.common.foundation.permissions.TemplateMarker;
import com.callazo.green.common.foundation.permissions.VendorPermissions;
import com.callazo.green.common.foundation.serialize.FormatVersionable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class PermissionsDialog {
    private JDialog dialog;
    private JButton okButton;
    private PermissionsPanel permissionsPanel;
    private boolean saveSettings;
    private LanguageInfo languageInfo;
    private HelpInteraction helpInteraction;

    public PermissionsDialog(Window parent, LanguageInfo languageInfo, HelpInteraction helpInteraction) {
        this.languageInfo = languageInfo;
        this.helpInteraction = helpInteraction;
        setupUI(parent);
    }

    private void setupUI(Window parent) {
        // Document-modal, so only the parent's window hierarchy is blocked while show() waits.
        dialog = new JDialog(parent, languageInfo.getText("permission.simple.title"), Dialog.ModalityType.DOCUMENT_MODAL);
        JPanel mainPanel = new JPanel(new BorderLayout());
        permissionsPanel = new PermissionsPanel(languageInfo, true);
        mainPanel.add(permissionsPanel, BorderLayout.CENTER);
        mainPanel.add(createBottomPanel(languageInfo), BorderLayout.SOUTH);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        dialog.getContentPane().add(mainPanel);
        dialog.setMinimumSize(new Dimension(250, dialog.getPreferredSize().height));
        // Closing the window counts as cancel.
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                close(false);
            }
        });

        // Escape also cancels.
        dialog.getRootPane().registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                close(false);
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

    }

    private Component createBottomPanel(LanguageInfo languageInfo) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        okButton = new JButton(new AbstractAction(languageInfo.getText("okButtonText")) {
            public void actionPerformed(ActionEvent e) {
                close(true);
            }
        });

        JButton cancelButton = new JButton(new AbstractAction(languageInfo.getText("cancelButtonText")) {
            public void actionPerformed(ActionEvent e) {
                close(false);
            }
        });

        JButton helpButton = new JButton(new AbstractAction(languageInfo.getText("help-button")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                showHelp();
            }
        });

        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        panel.add(Box.createHorizontalGlue());
        panel.add(okButton);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(cancelButton);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(helpButton);
        panel.add(Box.createHorizontalGlue());
        return panel;
    }

    /**
     * Hiding the modal dialog returns control to show(), which then reads saveSettings.
     */
    public void close(boolean saveSettings) {
        this.saveSettings = saveSettings;
        dialog.setVisible(false);
    }

    public void showHelp() {
        helpInteraction.showHelp(dialog, languageInfo);
    }

    /**
     * Show the dialog box.
     * @param vendorPermissions  the VendorPermissions to edit.
     * @param templateMarker     used to determine if this page is an untitled template page.
     * @param processIdentity    a ProcessIdentity indicating if permissions are being enabled for a permission process.
     * @param formatVersionable  used to determine if permissions are enabled.
     * @return the modified PermissionsInfo info, or null if the file could not be edited or the user selected cancel.
     */
    public FilePermissionsEditor.PermissionsInfo show(VendorPermissions vendorPermissions,
                                                      TemplateMarker templateMarker,
                                                      ProcessIdentity processIdentity,
                                                      FormatVersionable formatVersionable) {
        // Reset before each showing so a dialog reused after an earlier OK does not save on
        // cancel.
        saveSettings = false;

        // Determine what vendors a user is allowed to view and/or edit.

        FilePermissionsEditor editor = new FilePermissionsEditor(Manager.getManagerInstance(),
                                                                 templateMarker, processIdentity,
                                                                 new PermissionsEditor.StandardLicensingConfiguration());
        // The editor starts from the current format version's enabled flag; the dialog may change
        // it.
        editor.initialize(vendorPermissions, formatVersionable.getFormatVersion().arePermissionsEnabled());
        permissionsPanel.load(editor);
        // OK is enabled only when the permissions allow changes, so a read-only user can view but
        // not save.
        okButton.setEnabled(vendorPermissions.getPermissions().canModify());
        // Fixed size applied every time, overriding the minimum set in setupUI.
        dialog.setSize(450, 325);
        dialog.setLocationRelativeTo(dialog.getParent());
        // Blocks here until close() hides the dialog.
        dialog.setVisible(true);
        if (saveSettings)
            return editor.getSettingsForSave();
        else
            return null;
    }

    /**
     * An interface for showing help for the permissions dialog box.
     */
    public interface HelpInteraction {
        /**
         * Show help for the permissions dialog box.
         *
         * @param parent the parent component, to be used as a base for centering the help window.
         * @param languageInfo  used to determine the language to use for the help screens.
         */
        public void showHelp(Component parent, LanguageInfo languageInfo);
    }
}
