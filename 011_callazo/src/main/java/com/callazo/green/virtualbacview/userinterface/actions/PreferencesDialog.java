package com.callazo.green.virtualbacview.userinterface.actions;

import com.callazo.green.common.foundation.HTMLViewer;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.HTMLViewerPanel;
import com.callazo.green.virtualbacview.userinterface.BacviewFrame;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Modal preferences dialog with a single HTML viewer tab; OK saves the viewer settings and Cancel
 * resets them.
 */
public class PreferencesDialog extends JDialog implements InternationalizationObserver {

public PreferencesDialog(HTMLViewer htmlViewer, BacviewFrame iBacviewFrame, LanguageInfo iLanguageInfo) {
    // The title and button captions are left unset here and filled in by languageInfoChanged
    // below.
    super(iBacviewFrame, true);

    // Call the initialization method
    //
    init(htmlViewer, iLanguageInfo);

    // Update based on the language selection
    //
    languageInfoChanged(iLanguageInfo);
}

private JTabbedPane tabPane = new JTabbedPane();
private HTMLViewerPanel htmlViewerPanel;

private JButton okButton = new JButton();
private JButton cancelButton = new JButton();

/**
 * Nothing in this class ever sets this flag, so saveSelection() always returns false.
 */
private boolean saveSelection = false;

public boolean saveSelection() {
    return saveSelection;
}

//---------------------------------------------------------------------------------------------------
// Private functions
//
private void init(HTMLViewer htmlViewer, LanguageInfo iLanguageInfo) {
    // Set the content pane properties
    //
    Container ContentPane = getContentPane();
    ContentPane.setLayout(new BoxLayout(ContentPane, BoxLayout.Y_AXIS));
    ContentPane.add(tabPane);

    // Initialize the HTML viewer
    //
    htmlViewerPanel = new HTMLViewerPanel(htmlViewer, "www.google.com", iLanguageInfo);
    tabPane.add(htmlViewerPanel);

    // Add some vertical glue
    //
    ContentPane.add(Box.createVerticalGlue());

    // Add some rigid area
    //
    ContentPane.add(Box.createRigidArea(new Dimension(0, 10)));

    // Add the buttons
    //
    JPanel ButtonPanel = new JPanel();
    ButtonPanel.setLayout(new BoxLayout(ButtonPanel, BoxLayout.X_AXIS));
    ButtonPanel.add(Box.createHorizontalGlue());
    ButtonPanel.add(okButton);
    ButtonPanel.add(Box.createRigidArea(new Dimension(5, 0)));
    ButtonPanel.add(cancelButton);
    ButtonPanel.add(Box.createHorizontalGlue());
    ContentPane.add(ButtonPanel);

    // Add some rigid area
    //
    ContentPane.add(Box.createRigidArea(new Dimension(0, 10)));

    // Add the action listeners
    //
    okButton.addActionListener(new OkButtonListener());
    cancelButton.addActionListener(new CancelButtonListener());
}

//---------------------------------------------------------------------------------------------------
// InternationalizationObserver
//
public void languageInfoChanged(LanguageInfo iLanguageInfo) {
    // Set the title of the dialog
    //
    setTitle(iLanguageInfo.getText("virtualbacview.title.preferences"));
    // Set the text in each button
    //
    okButton.setText(iLanguageInfo.getText("virtualbacview.title.ok"));
    cancelButton.setText(iLanguageInfo.getText("virtualbacview.title.cancel"));
    // Update each of the tab items
    //
    htmlViewerPanel.languageInfoChanged(iLanguageInfo);
    // The tab is looked up by component, not by position, so adding tabs ahead of it would not
    // break the relabel.
    int HTMLViewerIndex = tabPane.indexOfComponent(htmlViewerPanel);
    tabPane.setTitleAt(HTMLViewerIndex, iLanguageInfo.getText("virtualbacview.title.htmlviewer"));
}

//---------------------------------------------------------------------------------------------------
// Overridden functions
//
public void setVisible(boolean iVisibility) {
    // Only packs and centres when showing, so hiding keeps the current size and position.
    if (iVisibility) {
        //     Center the dialog on top of its parent frame
        //
        pack();
        setLocationRelativeTo(getParent());
    }
    // Show the dialog
    //
    super.setVisible(iVisibility);
}

private class OkButtonListener implements ActionListener {
    public void actionPerformed(ActionEvent actionEvent) {
        // Save the updated HTMLViewer configuration
        //
        htmlViewerPanel.save();
        // Hide the dialog
        //
        PreferencesDialog.this.setVisible(false);
    }
}

private class CancelButtonListener implements ActionListener {
    public void actionPerformed(ActionEvent actionEvent) {
        // Reset the HTMLViewer configuration
        //
            htmlViewerPanel.reset();
        // Hide the dialog
        //
        PreferencesDialog.this.setVisible(false);
    }
}

}
