/*
 * Builds a modal print setup window with two tabs of settings that share the editor's print info,
 * and buttons to print, close, or open thumbnail and page previews. The constructor reads the
 * print info and builds the whole window at once, so setVisible can be called right after
 * construction. Pressing print closes the setup window, opens a small modal progress window with a
 * cancel button, and runs the editor's print on a worker whose finish step closes that window.
 * While printing, setPageInfo rewrites the progress label, which exists only once print has been
 * pressed. languageInfoChanged refreshes the title, font, buttons and both tabs.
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
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Window;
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

/**
 * The print setup dialog
 */
public class PrintDialog implements InternationalizationObserver, PrintingService.PrintingInteraction {
    private Window owner;
    private JDialog dialog;
    private PrintingEditor printingEditor;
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
    private JLabel label;

    /**
     * Constructs a PrintDialog
     *
     * @param owner the window owner
     * @param languageInfo the language information
     * @param printEditor the editor with the doc to print
     */
    public PrintDialog(Window owner, LanguageInfo languageInfo, PrintingEditor printEditor) {
        this.owner = owner;
        this.printingEditor = printEditor;
        // The print info is read once here, and both tab panels are later given this same
        // instance.
        this.printInfo = printEditor.getPrintInfo();
        this.languageInfo = languageInfo;
        setupUI(owner);
    }

    private void setupUI(Window owner) {
        // An application-modal dialog blocks input to the application's other windows, and its
        // setVisible(true) call blocks the caller until the dialog is hidden.
        dialog = new JDialog(owner, Dialog.ModalityType.APPLICATION_MODAL);
        dialog.setFont(languageInfo.getFont());
        dialog.setTitle(languageInfo.getText("print-dialog"));
        dialog.setSize(400, 400);
        dialog.setLocationRelativeTo(owner);
        dialog.setResizable(false);

        // The default content pane of a JDialog is a JPanel with a BorderLayout, which is why this
        // cast works and the CENTER and SOUTH constraints below apply.
        JPanel panel = (JPanel) dialog.getContentPane();

        JTabbedPane tabPane = new JTabbedPane();

        generalPanel = new GeneralPanel(printInfo, languageInfo);
        // add(Component) on a JTabbedPane takes the tab title from the component's name.
        tabPane.add(generalPanel.getPanel());

        setupPanel = new SetupPanel(printInfo, languageInfo);
        tabPane.add(setupPanel.getPanel());

        panel.add(tabPane, BorderLayout.CENTER);

        panel.add(buttonPanel(), BorderLayout.SOUTH);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    }

    /**
     * Set the visibility of the dialog
     *
     * @param visible whether it's visible or not
     */
    public void setVisible(boolean visible) {
        dialog.setVisible(visible);
    }

    private JPanel buttonPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        LayoutManager layout = new BoxLayout(panel, BoxLayout.X_AXIS);
        panel.setLayout(layout);
        printButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "print") {
            public void actionPerformed(java.awt.event.ActionEvent actionEvent) {
                // The setup window is hidden and disposed before the progress window opens, so the
                // two application-modal windows are never shown together.
                dialog.setVisible(false);
                dialog.dispose();
                final JDialog printingDialog = new JDialog(owner, Dialog.ModalityType.APPLICATION_MODAL);
                // The user cannot close the progress window. It goes away only through the
                // worker's finished step, after print returns, including after a cancel.
                printingDialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
                JPanel panel = (JPanel) printingDialog.getContentPane();
                panel.setLayout(new BorderLayout());

                // Kept in a field so setPageInfo can update this text while the job runs.
                label = new JLabel(languageInfo.getText("printing"));
                label.setHorizontalAlignment(SwingConstants.CENTER);
                panel.add(label, BorderLayout.CENTER);
                printingDialog.setSize(200, 100);
                printingDialog.setLocationRelativeTo(owner);
                printingDialog.setTitle(languageInfo.getText("printing"));

                // construct does the printing as the background work. finished closes the progress
                // window once that work ends.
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
                        // Asks the editor to stop the running job. The progress window stays open
                        // until print returns and finished runs.
                        printingEditor.cancelPrintJob();
                    }
                }, languageInfo), BorderLayout.SOUTH);
                cancelPanel.add(Box.createHorizontalGlue());
                panel.add(cancelPanel, BorderLayout.SOUTH);

                panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));

                // The worker must start before setVisible(true). The modal call blocks until the
                // window is hidden, and only the worker's finished step hides it.
                printThread.start();
                printingDialog.setVisible(true);
            }
        }, languageInfo);

        closeButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "close") {
            public void actionPerformed(java.awt.event.ActionEvent actionEvent) {
                dialog.setVisible(false);
                dialog.dispose();
            }
        }, languageInfo);

        thumbNailButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "thumbnail-preview", "thumbnail-preview.png", null, "thumbnail-tooltip", null) {
            public void actionPerformed(ActionEvent actionEvent) {
                // A new thumbnail window is built on each click, and the field keeps only the
                // latest one.
                thumbnailDialog = new ThumbnailDialog(owner, languageInfo, printingEditor);
                thumbnailDialog.setVisible(true);
            }
        }, languageInfo, 2);
        previewButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "print-preview", "print-preview.png", null, "preview-tooltip", null) {
            public void actionPerformed(ActionEvent actionEvent) {
                // A new preview window is built on each click from the same editor, so it shows
                // the current print settings.
                printPreviewDialog = new PrintPreviewDialog(owner, languageInfo, printingEditor);
                printPreviewDialog.setVisible(true);
            }
        }, languageInfo, 2);

        Dimension size = new Dimension(30,30);
        printButton.setSize(size);
        closeButton.setSize(size);
        thumbNailButton.setSize(10,10);
        previewButton.setSize(10,10);

        // The leading glue pushes every button to the right edge. The struts set fixed gaps of 10
        // px between print and close, 30 px before the previews, and 5 px between the two preview
        // buttons.
        panel.add(Box.createHorizontalGlue());
        panel.add(printButton);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(closeButton);

        panel.add(Box.createHorizontalStrut(30));

        panel.add(thumbNailButton);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(previewButton);
        return panel;
    }

    /**
     * Pushes the new language to the window title and font, to each of the four buttons, and to
     * both tabs.
     */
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

    public void setPageInfo(PrintingService.PageInfo pageInfo) {
        // For example, if the texts for printing, page and of are "Printing", "Page" and "of", and
        // the page numbers are 3 and 10, the label reads "Printing - Page 3 of 10".
        Object[] args = new Object[]{languageInfo.getText("printing"), languageInfo.getText("page"), pageInfo.pageNumber,
                languageInfo.getText("of"), pageInfo.numberOfPages};
        String labelText = MessageFormat.format("{0} - {1} {2} {3} {4}", args);
        // label is created only inside the print action, so this method must be called only after
        // print has been pressed.
        label.setText(labelText);
    }
}
