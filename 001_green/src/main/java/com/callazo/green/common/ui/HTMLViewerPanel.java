package com.callazo.green.common.ui;

import com.callazo.green.common.MultilineLabel;
import com.callazo.green.common.foundation.HTMLViewer;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;
import com.callazo.green.common.ui.languages.swing.InternationalizedButton;
import com.callazo.green.common.ui.languages.swing.InternationalizedLabel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Contains user interface components which are used to ask the user to specify
 * the location of the HTML viewer.  Two components are the default.  A way to test
 * the HTML viewer and a way to browse to the viewer. <br><br>
 *
 * See <code>DefaultInteraction</code> in this class for a approprirate way to handle
 * initializing the HTMLViewerPanel.
 *
 * @see HTMLViewer.HTMLViewerInteraction
 */
public class HTMLViewerPanel extends JPanel implements InternationalizationObserver
{
    private JTextField htmlViewerTextField = null;

    private HTMLViewer htmlViewer;
    private String testLink;

    private InternationalizedButton browseButton;
    private InternationalizedButton testButton;
    private MultilineLabel instructionsLabel;
    private InternationalizedLabel viewerEntryLabel;

    private LanguageInfo languageInfo;

    /**
     * Constructor
     *
     * @param htmlViewer
     * @param testLink
     */
    public HTMLViewerPanel(HTMLViewer htmlViewer, String testLink, LanguageInfo languageInfo)
    {
        this.htmlViewer = htmlViewer;
        this.testLink = testLink;
        this.languageInfo = languageInfo;

        init();
    }

    /**
     * Initialize the text component to contain the location to the html viewer.
     *
     */
    private void init()
    {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

        // Clears any earlier components so calling init again does not add them twice.
        removeAll();

        htmlViewerTextField = new JTextField(htmlViewer.getHtmlViewer());
        // Height is fixed at 20 while width stretches with the panel.
        htmlViewerTextField.setPreferredSize(new Dimension(100, 20));
        htmlViewerTextField.setMaximumSize(new Dimension(Integer.MAX_VALUE, 20));
        htmlViewerTextField.setMinimumSize(new Dimension(1, 20));

        browseButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "browse-button-text")
        {
            public void actionPerformed(ActionEvent e)
            {
                browse();
            }
        }, languageInfo);

        testButton = new InternationalizedButton(new InternationalizedAbstractAction(languageInfo, "test-html-viewer")
        {
            public void actionPerformed(ActionEvent e)
            {
                // write the text from the text component to the viewer.  This is
                // done so that after a browse operation completes and a user user has not
                // saved the contents but they still want to test the viewer, it will work.
                htmlViewer.setHtmlViewer(new File(htmlViewerTextField.getText()));
                // Problems are ignored during the test so no nested setup dialog opens; a false
                // result shows a message instead.
                if (!htmlViewer.displayPageWithAbsoluteAddress(testLink, HTMLViewerPanel.this.getParentWindow(),
                                                               new IgnoreProblemsInteraction()))
                {
                    showErrorMessage();
                }
            }
        }, languageInfo);

        instructionsLabel = new MultilineLabel();
        instructionsLabel.setFont(languageInfo.getFont());
        instructionsLabel.setText(languageInfo.getText("html-viewer-instructions"), false);

        JPanel entryPanel = new JPanel();
        entryPanel.setLayout(new BoxLayout(entryPanel, BoxLayout.Y_AXIS));

        viewerEntryLabel = new InternationalizedLabel("html-viewer-path", languageInfo);

        JPanel entryLabelPanel = new JPanel();
        entryLabelPanel.setLayout(new BoxLayout(entryLabelPanel, BoxLayout.X_AXIS));
        entryLabelPanel.add(viewerEntryLabel);
        entryLabelPanel.add(Box.createHorizontalGlue());

        entryPanel.add(entryLabelPanel);
        entryPanel.add(htmlViewerTextField);
        entryPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(testButton);
        buttonPanel.add(Box.createHorizontalStrut(5));
        buttonPanel.add(browseButton);
        buttonPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        buttonPanel.setPreferredSize(new Dimension(100, 30));
        buttonPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 30));
        buttonPanel.setMinimumSize(new Dimension(1, 30));

        add(instructionsLabel);
        add(Box.createVerticalStrut(15));
        add(entryPanel);
        add(Box.createVerticalStrut(5));
        add(buttonPanel);
        add(Box.createVerticalGlue());

        // Fixed preferred size so the panel has a stable size inside an option dialog.
        setPreferredSize(new Dimension(371, 295));
    }

    /**
     * Browse for a new HTML Viewer.  The state of the text box is changed to the file that
     * is selected from browsing.
     *
     */
    private void browse()
    {
        // start in the directory of the current file
        File currentFile = new File(htmlViewerTextField.getText());
        // Starts the chooser at the file now in the text field.
        JFileChooser chooser = new JFileChooser(currentFile);
        chooser.setApproveButtonText(languageInfo.getText("select-button-text"));

        if (chooser.showOpenDialog(getParentWindow()) == JFileChooser.APPROVE_OPTION)
        {
            File file = chooser.getSelectedFile();
            // Only a selected file replaces the text; cancelling leaves it unchanged.
            if (file != null)
                htmlViewerTextField.setText(file.getAbsolutePath());
        }
    }

    /**
     * Store the viewer path from the text field in the HTML viewer
     *
     */
    public void save()
    {
        htmlViewer.setHtmlViewer(new File(htmlViewerTextField.getText()));
    }

    /**
     * Reset the text to the current viewer path.
     *
     */
    public void reset()
    {
        htmlViewerTextField.setText(htmlViewer.getHtmlViewer());
    }

    /**
     * Returning false from both methods reports the problem without asking the user, so the test
     * just fails.
     */
    private class IgnoreProblemsInteraction implements HTMLViewer.HTMLViewerInteraction
    {
        public boolean informUserNoViewerHasBeenSet(HTMLViewer htmlViewer)
        {
            return false;
        }

        public boolean informUserViewerIsInvalid(HTMLViewer htmlViewer, String htmlViewerFilePath)
        {
            return false;
        }
    }

    private void showErrorMessage()
    {
        JLabel multi = new MultilineLabel(languageInfo.getText("html-viewer-confirmation"));
        multi.setPreferredSize(new Dimension(250, 100));

        JOptionPane.showMessageDialog(getParentWindow(),        // parent
                                      multi,                    // content to display
                                      languageInfo.getText("html-viewer-confirmation-title"), // title
                                      JOptionPane.INFORMATION_MESSAGE);   // icon
    }

    private Component getParentWindow()
    {
        // Walks up the parents to the nearest Window; returns null when the panel is not in a
        // window, which dialogs accept as no parent.
        Component parentWindow = this;
        boolean parentFound = false;
        while (parentWindow != null && !parentFound)
        {
            parentWindow = parentWindow.getParent();
            if (parentWindow instanceof Window || parentWindow == null)
                parentFound = true;
        }

        return parentWindow;
    }

    /**
     * Default interaction to be used when this panel is
     * used in a dialog or a full screen window
     *
     */
    public static class DefaultInteraction implements HTMLViewer.HTMLViewerInteraction
    {
        private JFrame parent;
        private String testLink;
        private LanguageInfo languageInfo;

        public DefaultInteraction(JFrame parent, String testLink, LanguageInfo languageInfo)
        {
            this.parent = parent;
            this.testLink = testLink;
            this.languageInfo = languageInfo;
        }

        public boolean informUserNoViewerHasBeenSet(HTMLViewer htmlViewer)
        {
            return displayDialog(htmlViewer);
        }

        public boolean informUserViewerIsInvalid(HTMLViewer htmlViewer, String htmlViewerFilePath)
        {
            return displayDialog(htmlViewer);
        }

        /**
         * Shows a setup panel in an OK/Cancel dialog; the path is saved and true returned only on
         * OK, so the caller can retry.
         */
        private boolean displayDialog(HTMLViewer htmlViewer)
        {
            HTMLViewerPanel panel = new HTMLViewerPanel(htmlViewer, testLink, languageInfo);

            String title = languageInfo.getText("html-viewer-not-set-title");
            if (JOptionPane.showOptionDialog(parent,
                                             panel,
                                             title,
                                             JOptionPane.OK_CANCEL_OPTION,
                                             JOptionPane.UNDEFINED_CONDITION,
                                             null,
                                             null,
                                             null) == JOptionPane.OK_OPTION)
            {
                panel.save();
                return true;
            }
            else
                return false;
        }
    }

    /**
     * Relabels the buttons and entry label and resets the instructions text and font; the text
     * field keeps its contents.
     */
    public void languageInfoChanged(LanguageInfo languageInfo)
    {
        browseButton.languageInfoChanged(languageInfo);
        testButton.languageInfoChanged(languageInfo);
        viewerEntryLabel.languageInfoChanged(languageInfo);

        instructionsLabel.setFont(languageInfo.getFont());
        instructionsLabel.setText(languageInfo.getText("html-viewer-instructions"), false);
    }
}
