/*
 * Displays a document-modal progress dialog with a determinate bar (default range 0 to 100) and,
 * optionally, a cancel button. The whole layout is built in the constructor; callers then update
 * it through setTitle, setDescription and setProgress. Cancelling does not close anything: the
 * button only sets a flag that callers poll through hasCanceled, and they then call close. show
 * and close are both queued with invokeLater, so they run on the event thread in the order they
 * were called.
 */
package com.callazo.green.common.ui;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class ProgressDialog2 {
    protected JDialog dialog;
    private Window parent;
    protected LanguageInfo languageInfo;
    private JProgressBar progressBar;
    private JLabel descriptionLabel;

    protected JPanel mainPanel;
    
    /**
     * Read only by setupUI in the constructor, so changing it afterwards adds or removes no
     * button.
     */
    protected boolean hasCancelOption = false;
    /**
     * Set by the cancel action and reset to false by each show.
     */
    protected boolean hasCanceled = false;

    /**
     * Stays null when there is no cancel option; show and enableCancel check for that.
     */
    private JButton cancelButton;

    public ProgressDialog2(Window parent, LanguageInfo languageInfo, boolean hasCancelOption){
        this(parent, languageInfo, hasCancelOption, 0, 100);
    }

    /**
     * start and end become the bar's minimum and maximum: with 0 and 200, setProgress(50) fills a
     * quarter. A null languageInfo is allowed; the fonts are then left at their defaults and the
     * button reads "Cancel".
     */
    public ProgressDialog2(Window parent, LanguageInfo languageInfo, boolean hasCancelOption, int start, int end){
        this.parent = parent;
        this.languageInfo = languageInfo;
        this.hasCancelOption = hasCancelOption;
        // DOCUMENT_MODAL blocks input to the other windows of the parent's document while the
        // dialog is visible.
        dialog = new JDialog(parent, Dialog.ModalityType.DOCUMENT_MODAL);
        progressBar = new JProgressBar(start,end);
        descriptionLabel = new JLabel();
        if (languageInfo != null){
            descriptionLabel.setFont(languageInfo.getFont());
        }
        setupUI();
    }
    
    /**
     * One-way: nothing here sets indeterminate back to false.
     */
    public void setIndeterminate(){
        progressBar.setIndeterminate(true);
    }

    public void setTitle(String title) {
        dialog.setTitle(title);
    }

    public void setDescription(String description) {
        descriptionLabel.setText(description);
    }

    public void setProgress(int value){
        progressBar.setValue(value);
    }


    /**
     * Shown later on the event thread because a modal setVisible(true) blocks until the dialog
     * closes; the caller returns right away. The button is enabled again first and hasCanceled is
     * reset.
     */
    public void show() {
        hasCanceled = false;
        if (cancelButton != null){
            cancelButton.setEnabled(true);
        }
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                dialog.setLocationRelativeTo(dialog.getParent());
                dialog.setVisible(true);
            }
        });
    }

    /**
     * The optional cancel panel sits to the east of the label and bar. DO_NOTHING_ON_CLOSE means
     * the window's close button neither closes the dialog nor counts as a cancel.
     */
    private void setupUI(){
        mainPanel = new JPanel(new BorderLayout());
        dialog.getContentPane().add(mainPanel);

        mainPanel.add(createCenterPanel(), BorderLayout.CENTER);
        if (hasCancelOption){
            mainPanel.add(createCancelPanel(), BorderLayout.EAST);
        }

        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        
        dialog.setSize(400, 100);
        dialog.setLocationRelativeTo(dialog.getParent());
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    }

    private Component createCenterPanel(){
        JPanel innerPanel = new JPanel();
        innerPanel.setLayout(new BoxLayout(innerPanel, BoxLayout.Y_AXIS));
        innerPanel.add(getDescriptionComponent());
        innerPanel.add(getProgressComponent());
        innerPanel.add(Box.createVerticalGlue());
        return innerPanel;
    }



    private Component getDescriptionComponent() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(descriptionLabel);
        panel.add(Box.createHorizontalGlue());
        panel.setBorder(BorderFactory.createEmptyBorder(0 , 0 , 10 , 0));
        return panel;
    }

    private Component getProgressComponent() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        if (languageInfo != null){
            progressBar.setFont(languageInfo.getFont());
        }


        panel.add(progressBar);
        return panel;
    }

    private Component createCancelPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        panel.setBorder(BorderFactory.createEmptyBorder(0,10,0,0));
        String cancelText;
        if (languageInfo != null) {
            // Looked up under the key "cancelButtonText" when language info exists.
            cancelText = languageInfo.getText("cancelButtonText");
        } else {
            cancelText = "Cancel";
        }
        // The action only disables the button and raises the flag; the dialog stays open until the
        // caller sees hasCanceled and calls close.
        cancelButton = new JButton(new AbstractAction(cancelText) {
            public void actionPerformed(ActionEvent e) {
                //Stop user from canceling more than once
                cancelButton.setEnabled(false);
                hasCanceled = true;
            }
        });
        if (languageInfo != null) {
            cancelButton.setFont(languageInfo.getFont());
        }

        panel.add(Box.createVerticalGlue());
        panel.add(cancelButton);
        panel.add(Box.createVerticalGlue());

        return panel;
    }

    public void close() {
        // Deferred to the event thread so that it runs after any pending setVisible from show.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // If show was never called, the dialog is not visible and the runnable does
                // nothing.
                if (!dialog.isVisible()) return;
                dialog.dispose();
            }
        });
    }

    public boolean hasCanceled() {
        return hasCanceled;
    }

    /**
     * Ignored after a cancel, so the button stays disabled even on enableCancel(true); only show
     * enables it again.
     */
    public void enableCancel(boolean enable) {
        if ((cancelButton != null) && !hasCanceled) {
            cancelButton.setEnabled(enable);
        }
    }
}
