/*
 * Shows a document-modal Swing dialog where the user picks an update file, previews its
 * description and notes, and applies it. The Browse button fills the read-only path field and then
 * queues refreshUpdateFile, which asks the SystemUpdater whether the file can be applied, reads
 * its manifest and swaps the button row from Cancel-only to the apply buttons. The apply buttons
 * call applyUpdate, which lets the UpdateInteraction veto the update before SystemUpdater.apply
 * runs. On success the dialog closes and show, blocked until then by the modal dialog, returns
 * whether the restart option was picked. The inner SwingUpdaterInteraction turns the updater's
 * problem reports into message boxes over this dialog.
 */
package com.callazo.green.update.ui;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.update.SystemUpdater;
import com.callazo.green.update.UpdateManagerFactory;
import com.callazo.green.update.UpdateType;
import com.callazo.green.update.manifest.DriversManifest;
import com.callazo.green.update.manifest.Manifest;
import com.callazo.green.update.manifest.PatchManifest;
import com.callazo.green.update.manifest.ServicePackManifest;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileFilter;

public class UpdateApplyDialogImpl implements UpdateApplyDialog
{
    /**
     * Keys looked up through languageInfo.getText for every label, title and message; the strings
     * are keys, not the displayed text.
     */
    private static final String APPLY_UPDATE_TITLE = "apply-update-title";
    private static final String UPDATE_FILE_HEADER = "update-file-header";
    private static final String DESCRIPTION_HEADER = "description-header";
    private static final String BROWSE = "browse-button-text";
    private static final String NOTES_HEADER = "notes-header";
    private static final String CANCEL = "Cancel";
    private static final String SELECT_BUTTON_TEXT = "select-button-text";
    private static final String APPLY_AND_RESTART_NOW = "apply-and-restart-now";
    private static final String UPDATE_AND_RESTART_LATER = "update-with-restart-later";
    private static final String UPDATE_NOW = "apply-update-now";
    private static final String REQUIRES_RESTART_INFORMATION = "this-update-requires-a-restart";
    private static final String UPDATE_ALREADY_APPLIED = "update-already-applied";
    private static final String UPDATE_FOR_WRONG_VERSION = "update-not-for-this-version";
    private static final String UPDATE_NOT_FOR_THIS_PRODUCT = "update-not-for-this-product";
    private static final String COULD_NOT_READ_UPDATE_FILE = "could-not-read-update-file";
    private static final String UNKNOWN_ERROR_OCCURED_UPDATE_NOT_APPLIED = "unknown-error-occured-during-update";
    private static final String UPDATE_FILE_FILTER_DESCRIPTION = "update-file-filter-description";
    private static final String NOT_A_VALID_UPDATE_FILE = "not-a-valid-update-file";
    /**
     * Value returned by show; set to true only by a successful applyUpdate(true) and set back to
     * false by any failed apply attempt.
     */
    private boolean restartChosen = false;
    private JDialog dialog;
    private JPanel buttonPanel;
    private JButton cancelButton;
    private JButton updateAndRestartNowButton;
    private JButton updateNowRestartLaterButton;
    private JLabel informationLabel;

    private JTextField updateFileField;
    private JFileChooser sourceFileBrowser;
    private UpdateInteraction interaction;
    private SystemUpdater systemUpdater;
    private LanguageInfo languageInfo;
    private JTextField descriptionField;
    private JTextArea notesTextArea;
    /**
     * Captured by show before the dialog opens; it decides whether the restart-now button and its
     * spacer are visible and which label the other apply button gets.
     */
    private boolean canRestartNow;

    public UpdateApplyDialogImpl(Window parent, LanguageInfo languageInfo, UpdateInteraction interaction)
    {
        this.languageInfo = languageInfo;
        this.interaction = interaction;
        // The interaction object reads the dialog field only when it reports, so building it
        // before setupUI creates the dialog still works.
        systemUpdater = new SystemUpdater(UpdateManagerFactory.getSingletonInstance(), new SwingUpdaterInteraction());
        setupUI(parent);
    }

    private void setupUI(Window parent)
    {
        dialog = new JDialog(parent, languageInfo.getText(APPLY_UPDATE_TITLE), Dialog.ModalityType.DOCUMENT_MODAL);
        // Closing the window does nothing by itself; the listener below sends it through close(),
        // so the title-bar close button acts exactly like Cancel.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                close();
            }
        });

        JPanel mainPanel = new JPanel(new BorderLayout());
        dialog.getContentPane().add(mainPanel);

        mainPanel.add(getCenterPanel(), BorderLayout.CENTER);
        mainPanel.add(getButtonPanel(), BorderLayout.SOUTH);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Fixed starting size, then centred over the owner window passed to the constructor.
        dialog.setSize(500, 400);
        dialog.setLocationRelativeTo(dialog.getParent());
    }

    private Component getCenterPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        updateFileField = new JTextField();
        updateFileField.setEditable(false);
        updateFileField.setFont(languageInfo.getFont());
        JButton browseButton = new JButton(new AbstractAction(languageInfo.getText(BROWSE)){
            @Override
            public void actionPerformed(ActionEvent e)
            {
                browseForFile();
            }
        });
        browseButton.setFont(languageInfo.getFont());
        // The read-only path field and the Browse button share one row under a single header.
        panel.add(getSideBySideComponentsWithHeaderPanel(languageInfo.getText(UPDATE_FILE_HEADER), updateFileField, browseButton));

        panel.add(Box.createVerticalStrut(20));
        panel.add(getUpdateFileInfoPanel());
        // The glue takes up spare height, so the red information label stays at the bottom of the
        // centre area.
        panel.add(Box.createVerticalGlue());
        panel.add(Box.createVerticalStrut(25));
        panel.add(getInformationLabelPanel());
        return panel;
    }

    private JPanel getInformationLabelPanel()
    {
        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.X_AXIS));
        infoPanel.setAlignmentX(0.5f);
        informationLabel = new JLabel();
        // Red text, because this label is used only for the restart-required notice and is cleared
        // otherwise.
        informationLabel.setForeground(Color.red);
        informationLabel.setFont(languageInfo.getFont());

        infoPanel.add(informationLabel);

        return infoPanel;
    }

    private Component getUpdateFileInfoPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        descriptionField = new JTextField();
        descriptionField.setFont(languageInfo.getFont());
        descriptionField.setEditable(false);
        panel.add(getComponentWithHeaderPanel(descriptionField, languageInfo.getText(DESCRIPTION_HEADER)));
        panel.add(Box.createVerticalStrut(5));
        panel.add(getNotesField());
        // The 30-pixel left inset indents the description and notes under the file row.
        panel.setBorder(BorderFactory.createEmptyBorder(0, 30, 0, 0));

        return panel;
    }

    private Component getNotesField()
    {
        JPanel panel = new JPanel(new BorderLayout());
        JLabel notesHeader = new JLabel(languageInfo.getText(NOTES_HEADER));
        notesHeader.setFont(languageInfo.getFont());
        notesTextArea = new JTextArea();
        notesTextArea.setFont(languageInfo.getFont());
        notesTextArea.setEditable(false);
        // The read-only notes area takes the look-and-feel's inactive text-field background, so it
        // matches the other non-editable fields.
        notesTextArea.setBackground(UIManager.getColor("TextField.inactiveBackground"));

        // Word wrapping together with the never-shown horizontal scrollbar means long notes break
        // between words and scroll only vertically.
        notesTextArea.setLineWrap(true);
        notesTextArea.setWrapStyleWord(true);
        
        JScrollPane scrollPane = new JScrollPane(notesTextArea);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

        panel.add(notesHeader, BorderLayout.NORTH);
        panel.add(scrollPane, BorderLayout.CENTER);

        return panel;
    }

    private Component getButtonPanel()
    {
        buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

        // The three buttons are built once and kept in fields; the reset methods below re-add them
        // to the panel as the selected file changes.
        cancelButton = new JButton(new AbstractAction(languageInfo.getText(CANCEL)){
            @Override
            public void actionPerformed(ActionEvent e)
            {
                close();
            }
        });
        updateAndRestartNowButton = new JButton(new AbstractAction(languageInfo.getText(APPLY_AND_RESTART_NOW)){
                    @Override
                    public void actionPerformed(ActionEvent e)
                    {
                        applyUpdate(true);
                    }
        });
        updateNowRestartLaterButton = new JButton(new AbstractAction(languageInfo.getText(UPDATE_NOW)){
            @Override
            public void actionPerformed(ActionEvent e)
            {
                applyUpdate(false);
            }
        });

        cancelButton.setFont(languageInfo.getFont());
        updateAndRestartNowButton.setFont(languageInfo.getFont());
        updateNowRestartLaterButton.setFont(languageInfo.getFont());

        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        // The panel starts with only Cancel, centred by glue on both sides; the apply buttons
        // appear only after a file passes refreshUpdateFile.
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(cancelButton);
        buttonPanel.add(Box.createHorizontalGlue());

        return buttonPanel;
    }

    /**
     * Clears the notice and rebuilds the row with Cancel only. removeAll first keeps repeated
     * calls from adding duplicates, and invalidate, validate and repaint are needed because
     * children change while the dialog may already be showing.
     */
    public void resetButtonPanelCancelOnly()
    {
        informationLabel.setText(null);

        buttonPanel.removeAll();
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(cancelButton);
        buttonPanel.add(Box.createHorizontalGlue());

        buttonPanel.invalidate();
        dialog.validate();
        dialog.repaint();
    }

    /**
     * Shows the restart notice and rebuilds the row as restart-now, apply, Cancel. When
     * canRestartNow is false the restart-now button and the 10-pixel strut after it are hidden
     * together, so no extra gap is left before the remaining apply button.
     */
    public void resetButtonPanelRestartRequired()
    {
        informationLabel.setText(languageInfo.getText(REQUIRES_RESTART_INFORMATION));

        buttonPanel.removeAll();
        buttonPanel.add(Box.createHorizontalGlue());
        Component buttonSpacer = Box.createHorizontalStrut(10);
        buttonPanel.add(updateAndRestartNowButton);
        buttonPanel.add(buttonSpacer);
        buttonPanel.add(updateNowRestartLaterButton);
        buttonPanel.add(Box.createHorizontalStrut(10));
        buttonPanel.add(cancelButton);
        buttonPanel.add(Box.createHorizontalGlue());
        updateAndRestartNowButton.setVisible(canRestartNow);
        buttonSpacer.setVisible(canRestartNow);
        buttonPanel.invalidate();
        dialog.validate();
        dialog.repaint();
    }

    /**
     * Same as show(false): the restart-now button stays hidden.
     */
    public boolean show()
    {
        return show(false);
    }

    /**
     * The field and button text are set before setVisible because, for a modal dialog, that call
     * does not return until the dialog is hidden, after which the stored choice is read.
     */
    public boolean show(boolean canRestartNow)
    {
        this.canRestartNow = canRestartNow;
        updateButtonText();
        dialog.setVisible(true);
        return restartChosen;
    }

    private void updateButtonText()
    {
        // With restart-now offered, the second button is labelled as applying with a later
        // restart; otherwise it is labelled simply as applying now.
        String applyUpdateDisplayNameKey = canRestartNow ? UPDATE_AND_RESTART_LATER : UPDATE_NOW;
        updateNowRestartLaterButton.setText(languageInfo.getText(applyUpdateDisplayNameKey));
    }

    /**
     * Shared exit path for Cancel, the window close button and a successful apply; it hides and
     * then disposes the dialog.
     */
    private void close()
    {
        dialog.setVisible(false);
        dialog.dispose();
    }

    private void browseForFile()
    {
        // The chooser is created on first use and kept, so later browses reuse its settings and
        // its last folder; it starts in the product's base directory with the update filter
        // selected.
        if (sourceFileBrowser == null)
        {
            sourceFileBrowser = new JFileChooser();
            sourceFileBrowser.setCurrentDirectory(CJProduct.getBaseDir());
            FileFilter updateFileFilter = new UpdateFileFilter();
            sourceFileBrowser.addChoosableFileFilter(updateFileFilter);
            sourceFileBrowser.setFileFilter(updateFileFilter);
            sourceFileBrowser.setApproveButtonText(languageInfo.getText(SELECT_BUTTON_TEXT));
        }

        // The path field and preview change only when the user approves with a file selected;
        // cancelling the chooser leaves the current choice as it is.
        if (sourceFileBrowser.showOpenDialog(dialog) == JFileChooser.APPROVE_OPTION)
        {
            File file = sourceFileBrowser.getSelectedFile();
            if (file != null)
            {
                updateFileField.setText(file.getAbsolutePath());
                // The preview is refreshed on a later event-dispatch turn, after the chooser has
                // returned and the new path is in the field that refreshUpdateFile reads.
                SwingUtilities.invokeLater(new Runnable(){
                    @Override
                    public void run()
                    {
                        refreshUpdateFile();
                    }
                });
            }
        }
    }

    /**
     * Hides hidden entries, keeps folders so the user can navigate, and matches file names by a
     * case-insensitive ".update" ending: "fix.UPDATE" is accepted, "fix.update.bak" is not.
     */
    private class UpdateFileFilter extends FileFilter
    {
        private String description;

        public UpdateFileFilter()
        {
            description = languageInfo.getText(UPDATE_FILE_FILTER_DESCRIPTION);
        }

        @Override
        public boolean accept(File file)
        {
            if (file.isHidden())
            {
                return false;
            }

            if (file.isDirectory())
            {
                return true;
            }

            return file.getName().toLowerCase().endsWith(".update");
        }

        @Override
        public String getDescription()
        {
            return description;
        }
    }

    /**
     * Rebuilds the preview from the path held in the field. A missing file clears the description
     * and notes and leaves Cancel only; if canApply refuses the file, the method returns without
     * touching the fields or buttons here.
     */
    private void refreshUpdateFile()
    {
        try
        {
            File file = new File(updateFileField.getText());
            if (!file.exists())
            {
                descriptionField.setText("");
                notesTextArea.setText("");
                resetButtonPanelCancelOnly();
                return;
            }

            if (!systemUpdater.canApply(file))
            {
                return;
            }

            Manifest manifest = systemUpdater.getManifest(file);
            // The apply buttons are shown before the description is filled in, so an exception
            // from the steps below still reaches the catch, which switches back to Cancel only.
            resetButtonPanelRestartRequired();

            UpdateType type = manifest.getType();
            // The description comes from the manifest subclass matching its type; any other type
            // shows an empty description.
            switch (type)
            {
                case Drivers:
                    descriptionField.setText(((DriversManifest)manifest).getDescription());
                    break;
                case Patch:
                    descriptionField.setText(((PatchManifest)manifest).getDescription());
                    break;
                case ServicePack:
                    descriptionField.setText(((ServicePackManifest)manifest).getDescription());
                    break;
                default:
                    descriptionField.setText("");
            }

            notesTextArea.setText(manifest.getNotes());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            JOptionPane.showMessageDialog(dialog, languageInfo.getText(NOT_A_VALID_UPDATE_FILE));
            resetButtonPanelCancelOnly();
        }
    }

    /**
     * Stacks a left-aligned header above the component. The component's height is capped at the
     * larger of the two preferred heights so the vertical BoxLayout does not stretch it: a
     * 20-pixel field under a 16-pixel label gets a maximum height of 20.
     */
    private JPanel getComponentWithHeaderPanel(JComponent component, String headerText)
    {
        JPanel panel = new JPanel();

        JPanel headerPanel = new JPanel();
        JLabel header = new JLabel(headerText);
        header.setFont(languageInfo.getFont());
        headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.X_AXIS));
        headerPanel.add(header);
        headerPanel.add(Box.createHorizontalGlue());

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        panel.add(headerPanel);
        panel.add(component);

        int height = Math.max(component.getPreferredSize().height, header.getPreferredSize().height);
        component.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));

        return panel;
    }

    /**
     * Lays out a header above a row in which the left component fills the width (BorderLayout
     * centre) and the right one sits at the east edge after a 15-pixel gap.
     */
    private JPanel getSideBySideComponentsWithHeaderPanel(String headerText, JComponent leftComponent, JComponent rightComponent)
    {
        JPanel mainPanel = new JPanel();
        JPanel panel = new JPanel();
        JPanel innerPanel = new JPanel();
        JPanel rightInnerPanel = new JPanel();

        JPanel headerPanel = new JPanel();
        JLabel header = new JLabel(headerText);
        header.setFont(languageInfo.getFont());

        // All parts are capped at the tallest preferred height so the row never grows taller: a
        // 20-pixel field, 16-pixel label and 26-pixel button give 26.
        int height = Math.max(leftComponent.getPreferredSize().height, header.getPreferredSize().height);
        height = Math.max(height, rightComponent.getPreferredSize().height);

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        innerPanel.setLayout(new BorderLayout());
        innerPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
        rightInnerPanel.setLayout(new BoxLayout(rightInnerPanel, BoxLayout.X_AXIS));
        rightInnerPanel.setBorder(BorderFactory.createEmptyBorder(0, 15, 0, 0));
        rightInnerPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));

        headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.X_AXIS));
        headerPanel.add(header);
        headerPanel.add(Box.createHorizontalGlue());

        panel.add(headerPanel);
        panel.add(innerPanel);

        innerPanel.add(leftComponent, BorderLayout.CENTER);
        innerPanel.add(rightInnerPanel, BorderLayout.EAST);
        rightInnerPanel.add(rightComponent);

        leftComponent.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
        // A 200-pixel minimum and preferred width keeps the path field from shrinking to nothing
        // next to the button.
        leftComponent.setMinimumSize(new Dimension(200, height));
        leftComponent.setPreferredSize(new Dimension(200, height));
        rightComponent.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
        rightComponent.setMinimumSize(new Dimension(10, height));

        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.add(panel);

        return mainPanel;
    }

    /**
     * Applies the chosen file, passing the restart flag to the interaction first so it can refuse.
     * The updater runs only if the interaction returns true.
     */
    private void applyUpdate(boolean restart)
    {
        boolean result = false;

        try
        {
            File file = new File(updateFileField.getText());
            result = interaction.aboutToApplyUpdate(restart);
            if (result)
            {
                result = systemUpdater.apply(file);
            }
        }
        catch (Exception e)
        {
            // An exception from either call shows the generic failure message and leaves result
            // false, so the dialog stays open.
            e.printStackTrace();
            JOptionPane.showMessageDialog(dialog, languageInfo.getText(UNKNOWN_ERROR_OCCURED_UPDATE_NOT_APPLIED));
        }

        if (result)
        {
            // Only a successful apply records the restart choice and closes the dialog; failure
            // keeps it open with restartChosen false, so Cancel afterwards makes show return
            // false.
            restartChosen = restart;
            close();
        }
        else
        {
            restartChosen = false;
        }
    }

    /**
     * The two success reports are deliberately empty; every problem report shows a localised
     * message box owned by this dialog, and reportError also prints the stack trace.
     */
    private class SwingUpdaterInteraction implements SystemUpdater.UpdaterInteraction
    {
        public void reportProductWillBeUpdatedAfterRestart(File updateFile)
        {

        }

        public void reportProductUpdatedApplied(File updateFile)
        {

        }

        public void reportUpdateHasAlreadyBeenApplied(File updateFile) throws Exception
        {
            JOptionPane.showMessageDialog(dialog, languageInfo.getText(UPDATE_ALREADY_APPLIED));
        }

        public void reportUpdateCannotBeAppliedToThisProductVersion() throws Exception
        {
            JOptionPane.showMessageDialog(dialog, languageInfo.getText(UPDATE_FOR_WRONG_VERSION));
        }

        public void reportUpdateIsForDifferentProduct() throws Exception
        {
            JOptionPane.showMessageDialog(dialog, languageInfo.getText(UPDATE_NOT_FOR_THIS_PRODUCT));
        }

        public void reportFailedToReadUpdateFile(Exception e, File file) throws Exception
        {
            JOptionPane.showMessageDialog(dialog, languageInfo.getText(COULD_NOT_READ_UPDATE_FILE));
        }

        public void reportError(Exception e) throws Exception
        {
            e.printStackTrace();
            JOptionPane.showMessageDialog(dialog, languageInfo.getText(UNKNOWN_ERROR_OCCURED_UPDATE_NOT_APPLIED));
        }
    }
}
