/*
 * Builds a modal dialog that shows a ThumbnailPreview of a PrintingEditor's print info in a scroll
 * pane, with a centred close button below it. The constructor assembles the whole dialog, and
 * setVisible shows or hides it. languageInfoChanged updates the dialog's font, its title and the
 * close button's text.
 */
package com.callazo.green.common.ui.print;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.print.PrintingEditor;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class ThumbnailDialog implements InternationalizationObserver {

    private JDialog dialog;
    private JPanel panel;

    private PrintingEditor printingEditor;
    private LanguageInfo languageInfo;
    private InternationalizedButton close;

    public ThumbnailDialog(Frame parentFrame, LanguageInfo languageInfo, PrintingEditor printingEditor) {
        this.languageInfo = languageInfo;
        this.printingEditor = printingEditor;
        setupUI(parentFrame);
    }

    private void setupUI(Frame parentFrame) {
        // Modal, so showing the dialog blocks the caller until it is hidden.
        dialog = new JDialog(parentFrame, true);
        dialog.setFont(languageInfo.getFont());
        dialog.setTitle(languageInfo.getText("thumbnail-dialog"));
        dialog.setSize(400, 350);
        dialog.setLocationRelativeTo(parentFrame);

        panel = (JPanel) dialog.getContentPane();
        // Held only in this method; the dialog keeps no reference to the preview after setup.
        ThumbnailPreview preview = new ThumbnailPreview(printingEditor.getPrintInfo());

        // The preview component sits in the centre of a BorderLayout, so it fills the panel that
        // the scroll pane wraps.
        JPanel panel1 = new JPanel(new BorderLayout());
        panel1.add(preview.getPreview(), BorderLayout.CENTER);

        JScrollPane pane = new JScrollPane(panel1);
        panel.setLayout(new BorderLayout());
        panel.add(pane, BorderLayout.CENTER);
        panel.add(getButtonPanel(), BorderLayout.SOUTH);
    }

    public void setVisible(boolean b) {
        dialog.setVisible(b);
    }

    private JPanel getButtonPanel() {
        JPanel buttonPanel = new JPanel();
        LayoutManager layoutManager = new BoxLayout(buttonPanel, BoxLayout.X_AXIS);
        buttonPanel.setLayout(layoutManager);
        // Hides the dialog and then disposes it, which frees its native window resources; Swing
        // allows a disposed dialog to be shown again with setVisible.
        close = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "close") {
            public void actionPerformed(ActionEvent actionEvent) {
                dialog.setVisible(false);
                dialog.dispose();
            }
        }, languageInfo);
        // Glue on both sides keeps the close button centred.
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(close);
        buttonPanel.add(Box.createHorizontalGlue());
        return buttonPanel;
    }

    /**
     * Uses the same "thumbnail-dialog" key as setupUI, so the title follows the new language.
     */
    public void languageInfoChanged(LanguageInfo newLanguageInfo) {
        dialog.setFont(newLanguageInfo.getFont());
        dialog.setTitle(newLanguageInfo.getText("thumbnail-dialog"));
        close.languageInfoChanged(newLanguageInfo);
    }
}
