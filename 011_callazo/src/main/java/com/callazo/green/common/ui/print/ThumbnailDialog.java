package com.callazo.green.common.ui.print;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.print.PrintingEditor;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.LayoutManager;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * ThumbnailDialog displays a thumbnail preview of the PrintInfo object.
 */
public class ThumbnailDialog implements InternationalizationObserver {
    // variables
    private JDialog dialog;
    private PrintingEditor printingEditor;
    private LanguageInfo languageInfo;
    private InternationalizedButton close;

    /**
     * Create a new ThumbnailDialog using the supplied parameters. Use this
     * constructor to display the ThumbnailDialog.
     *
     * @param parent the main application window
     * @param languageInfo the language service
     * @param editor a PrintingEditor object
     */
    public ThumbnailDialog(Window parent, LanguageInfo languageInfo, PrintingEditor editor) {
        this.languageInfo = languageInfo;
        this.printingEditor = editor;
        setupUI(parent);
    }

    //--------------------------------------------
    // initialize methods
    //--------------------------------------------
    private void setupUI(Window parent){
        // Application modal, so setVisible(true) blocks until the dialog is closed.
        dialog = new JDialog(parent, Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setFont(this.languageInfo.getFont());
        // Title and font are set again in languageInfoChanged; the keys must stay the same in both
        // places.
        dialog.setTitle(this.languageInfo.getText("thumbnail-dialog"));
        dialog.setSize(400, 350);
        dialog.setLocationRelativeTo(parent);

        JPanel contentPane = (JPanel) dialog.getContentPane();
        // The preview is built once from the print info held at this moment and does not follow
        // later edits.
        ThumbnailPreview preview = new ThumbnailPreview(printingEditor.getPrintInfo());
        // The label is wrapped in a BorderLayout panel so it fills the panel and centers the image
        // inside the scroll pane.
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(preview.getPreview(), BorderLayout.CENTER);
        JScrollPane scrollPane = new JScrollPane(panel);
        contentPane.setLayout(new BorderLayout());
        contentPane.add(scrollPane, BorderLayout.CENTER);
        // Unlike the print preview dialog, the buttons go at the bottom.
        contentPane.add(getButtonPanel(), BorderLayout.SOUTH);
    }

    /**
     * Set visible is passed true. Set not visible if passed false.
     *
     * @param visible a boolean
     */
    public void setVisible(boolean visible) {
        dialog.setVisible(visible);
    }

    /**
     * This method returns the button panel, containing all control
     * buttons.
     * @return the JPanel for the buttons
     */
    private JPanel getButtonPanel() {
        JPanel buttonPanel = new JPanel();
        LayoutManager layout = new BoxLayout(buttonPanel, BoxLayout.X_AXIS);
        buttonPanel.setLayout(layout);

        // The same close key as the print preview dialog; dispose releases the window.
        this.close = new InternationalizedButton(new InternationalizedAbstractAction(this.languageInfo, "close") {
            public void actionPerformed(ActionEvent actionEvent) {
                dialog.setVisible(false);
                dialog.dispose();
            }
        }, this.languageInfo);

        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(this.close);
        buttonPanel.add(Box.createHorizontalGlue());
        return buttonPanel;
    }

    //=========================================
    // interfaces
    //=========================================
    //-----------------------------------------
    // InternationalizationObserver methods
    //-----------------------------------------
    public void languageInfoChanged(LanguageInfo languageInfo) {
        // Only the font, title and close button follow a language change, since no other text is
        // shown.
        this.dialog.setFont(languageInfo.getFont());
        this.dialog.setTitle(languageInfo.getText("thumbnail-dialog"));
        // The close button is updated through its own observer method.
        this.close.languageInfoChanged(languageInfo);
    }
}
