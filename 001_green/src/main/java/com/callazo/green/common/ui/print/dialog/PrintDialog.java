/*
 * Shows a modal print dialog whose tabs hold the general and setup panels, both editing the
 * PrintInfo taken from the PrintingEditor, with Print, Close, thumbnail and preview buttons below.
 * Print hides the settings dialog, runs printingEditor.print() on a SwingWorker and shows a modal
 * progress dialog with a Cancel button, which the worker's finished() closes. As a
 * PrintingInteraction it receives page progress through setPageInfo, which writes into that
 * dialog's label. Language changes are passed on to the buttons and both panels.
 */
package com.callazo.green.common.ui.print.dialog;

import com.callazo.green.common.SwingWorker;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.print.PrintInfo;
import com.callazo.green.common.foundation.print.PrintingEditor;
import com.callazo.green.common.foundation.print.PrintingService;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;
import com.callazo.green.common.ui.print.PrintPreviewDialog;
import com.callazo.green.common.ui.print.ThumbnailDialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class PrintDialog implements InternationalizationObserver, PrintingService.PrintingInteraction {
    private Frame owner;
    private JDialog dialog;
    private PrintingEditor printingEditor;
    /**
     * Shared with both tab panels, so their settings are already in place when
     * printingEditor.print() runs.
     */
    private PrintInfo printInfo;
    private LanguageInfo languageInfo;
    private InternationalizedButton closeButton;
    private InternationalizedButton printButton;
    private GeneralPanel generalPanel;
    private SetupPanel setupPanel;

    private ThumbnailDialog thumbnailDialog;
    private PrintPreviewDialog printPreviewDialog;

    private InternationalizedButton thumbNailButton;
    private InternationalizedButton previewButton;
    /**
     * Progress label of the latest printing dialog; replaced on each Print and written by
     * setPageInfo.
     */
    private JLabel label;

    public PrintDialog(Frame owner, LanguageInfo languageInfo, PrintingEditor printEditor) {
        this.owner = owner;
        printingEditor = printEditor;
        printInfo = printEditor.getPrintInfo();
        this.languageInfo = languageInfo;

        setupUI(owner);
    }

    private void setupUI(Frame owner) {
        // Modal, so setVisible(true) blocks the caller until the dialog is hidden.
        dialog = new JDialog(owner, /* modal */ true);

        dialog.setFont(languageInfo.getFont());
        dialog.setTitle(languageInfo.getText("print-dialog"));
        dialog.setSize(400, 375);
        dialog.setResizable(false);
        dialog.setLocationRelativeTo(owner);

        JPanel panel = (JPanel) dialog.getContentPane();
        JTabbedPane tabPane = new JTabbedPane();

        generalPanel = new GeneralPanel(printInfo, languageInfo);
        // add(Component) titles the tab with the component's name, which GeneralPanel sets from
        // its "general" text.
        tabPane.add(generalPanel.getPanel());

        setupPanel = new SetupPanel(printInfo, languageInfo);

        tabPane.add(setupPanel.getPanel());

        panel.add(tabPane, BorderLayout.CENTER);
        panel.add(buttonPanel(), BorderLayout.SOUTH);
    }

    public void setVisible(boolean visible) {
        dialog.setVisible(visible);
    }

    private JPanel buttonPanel() {
        JPanel panel = new JPanel();

        panel.setBorder(BorderFactory.createEmptyBorder(1, 1, 2, 2));

        LayoutManager layout = new BoxLayout(panel, BoxLayout.X_AXIS);

        panel.setLayout(layout);

        printButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "print") {
            public void actionPerformed(ActionEvent e) {

                // The settings dialog is hidden and disposed first so only the progress dialog
                // stays on screen; its choices already live in PrintInfo.
                dialog.setVisible(false);
                dialog.dispose();

                final JDialog printingDialog = new JDialog(owner, /* modal */ true);
                // The window close button is ignored; the dialog is closed from finished() once
                // print() returns.
                printingDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

                JPanel panel = (JPanel) printingDialog.getContentPane();
                panel.setLayout(new BorderLayout());

                label = new JLabel(languageInfo.getText("printing"));
                label.setHorizontalAlignment(SwingConstants.CENTER);

                panel.add(label, BorderLayout.CENTER);

                printingDialog.setSize(200, 100);

                printingDialog.setLocationRelativeTo(owner);

                printingDialog.setTitle(languageInfo.getText("printing"));

                // print() runs in construct(), away from the thread that shows the modal dialog;
                // finished() then hides and disposes that dialog.
                SwingWorker printThread = new SwingWorker() {
                    public Object construct() {
                        printingEditor.print();
                        return null;
                    }

                    public void finished() {
                        printingDialog.setVisible(false);
                        printingDialog.dispose();
                    }
                };

                JPanel cancelPanel = new JPanel();

                cancelPanel.setLayout(new BoxLayout(cancelPanel, BoxLayout.X_AXIS));
                cancelPanel.add(Box.createHorizontalGlue());
                cancelPanel.add(new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "cancelButtonText") {
                    public void actionPerformed(ActionEvent e) {
                        // Only asks the editor to cancel; the dialog stays until print() returns
                        // and finished() runs.
                        printingEditor.cancelPrintJob();
                    }
                }, languageInfo), BorderLayout.SOUTH);

                cancelPanel.add(Box.createHorizontalGlue());

                panel.add(cancelPanel, BorderLayout.SOUTH);

                panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));

                // Started before setVisible because the modal setVisible(true) does not return
                // until the dialog closes, and only the worker closes it.
                printThread.start();

                printingDialog.setVisible(true);
            }
        }, languageInfo);

        closeButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "close") {
            public void actionPerformed(ActionEvent e) {
                dialog.setVisible(false);
                dialog.dispose();
            }
        }, languageInfo);

        thumbNailButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "thumbnail-preview", "thumbnail-preview.png", null, "thumbnail-tooltip", null) {
            public void actionPerformed(ActionEvent e) {
                // A new dialog is built on each click, owned by the frame rather than by this
                // dialog.
                thumbnailDialog = new ThumbnailDialog(owner, languageInfo, printingEditor);
                thumbnailDialog.setVisible(true);
            }
        }, languageInfo, 2);

        previewButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "print-preview", "print-preview.png", null, "preview-tooltip", null) {
            public void actionPerformed(ActionEvent e) {
                printPreviewDialog = new PrintPreviewDialog(owner, languageInfo, printingEditor);
                printPreviewDialog.setVisible(true);
            }
        }, languageInfo, 2);

        Dimension size = new Dimension(30, 30);
        printButton.setSize(size);
        closeButton.setSize(size);

        thumbNailButton.setSize(10, 10);
        previewButton.setSize(10, 10);

        panel.add(Box.createHorizontalGlue());

        panel.add(printButton);
        panel.add(Box.createHorizontalStrut(20));
        panel.add(closeButton);

        panel.add(Box.createHorizontalStrut(30));
        panel.add(thumbNailButton);
        panel.add(previewButton);

        return panel;
    }

    public void languageInfoChanged(LanguageInfo languageInfo) {
        dialog.setFont(languageInfo.getFont());
        dialog.setTitle(languageInfo.getText("print-dialog"));
        printButton.languageInfoChanged(languageInfo);
        closeButton.languageInfoChanged(languageInfo);
        thumbNailButton.languageInfoChanged(languageInfo);
        previewButton.languageInfoChanged(languageInfo);
        generalPanel.languageInfoChanged(languageInfo);
        setupPanel.languageInfoChanged(languageInfo);
    }

    /**
     * Builds text such as "Printing - Page 3 of 10" from translated words and the page numbers,
     * e.g. page 3 of 10; expects the Print button to have created the label.
     */
    public void setPageInfo(PrintingService.PageInfo pageInfo) {
        Object[] args = new Object[]{
            languageInfo.getText("printing"),
            languageInfo.getText("page"),
            pageInfo.pageNumber,
            languageInfo.getText("of"),
            pageInfo.numberOfPages};
        String labelText = MessageFormat.format("{0} - {1} {2} {3} {4}", args);
        label.setText(labelText);
    }
}
