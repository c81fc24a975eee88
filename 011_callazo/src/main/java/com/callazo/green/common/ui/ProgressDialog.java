/*
 * Shows a dialog with a description label above an indeterminate progress bar, and blocks a parent
 * through BlockingParent while it is up. The layout is built in show, not in the constructor;
 * title and description can be set beforehand. show builds the UI, starts the bar, blocks the
 * parent and then shows the dialog. close undoes this in reverse when the dialog is visible.
 */
package com.callazo.green.common.ui;

import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class ProgressDialog {
    protected JDialog dialog;
    private BlockingParent blockingParent;
    protected LanguageInfo languageInfo;
    private IndeterminateProgressBar progressBar;
    private JLabel descriptionLabel;

    protected JPanel mainPanel;

    public ProgressDialog(BlockingParent blockingParent, LanguageInfo languageInfo){
        this.blockingParent = blockingParent;
        this.languageInfo = languageInfo;
        dialog = new JDialog(blockingParent.getWindow());
        descriptionLabel = new JLabel();
        descriptionLabel.setFont(languageInfo.getFont());
    }

    public void setTitle(String title) {
        dialog.setTitle(title);
    }

    public void setDescription(String description) {
        descriptionLabel.setText(description);
    }


    /**
     * setupUI must run before start because progressBar is only created inside setupUI through
     * getProgressComponent; starting first would throw NullPointerException.
     */
    public void show() {
        setupUI();
        progressBar.start();
        blockingParent.block(true);
        dialog.setVisible(true);
    }

    /**
     * Fixed 400x100, centred on the parent, and DO_NOTHING_ON_CLOSE, so the window's close button
     * is ignored and only close() dismisses it.
     */
    protected void setupUI(){
        mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        dialog.getContentPane().add(mainPanel);

        mainPanel.add(getDescriptionComponent());
        mainPanel.add(getProgressComponent());
        mainPanel.add(Box.createVerticalGlue());

        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));


        dialog.setSize(400, 100);
        dialog.setLocationRelativeTo(dialog.getParent());
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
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
        // The bar is created here, which is why show can start it only after setupUI.
        progressBar = new IndeterminateProgressBar(languageInfo);


        panel.add(progressBar.getComponent());
        return progressBar.getComponent();
    }



    public void close() {
        // Before show, or after a previous close, the dialog is not visible and this returns. The
        // parent is then never unblocked twice and the bar never stopped twice.
        if (!dialog.isVisible()) return;
        blockingParent.block(false);
        progressBar.stop();
        dialog.dispose();
    }
}
