/*
 * Provides a Swing panel for adding one localized text resource: the user enters text, a resource
 * key and a note, picks or types a resource file and section, and the panel hands them to
 * ResourceEditor.addResource. While key synchronization is on, each text edit replaces the key
 * with one generated by the editor; text and keys that already exist are flagged in red with a
 * button to load the existing resource. A modified flag, together with whether the editor has
 * resource files open, decides when the Add buttons are enabled. The panel registers itself as an
 * observer so a directory change rebuilds the file and section lists. The last file and section
 * are read from Preferences at construction and written back by shuttingDown.
 */
package com.callazo.green.common.ui.languages;

import com.callazo.green.common.foundation.languages.ResourceEditor;
import com.callazo.green.common.ui.ExceptionPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Registered as an observer of the editor passed in, so resourceDirectoryChanged and
 * resourcesModified are called on it; the same instance also serves as a ResourceTool observer.
 */
public class AddResourcePanel
    implements ResourceEditor.ResourceObserver, ResourceTool.ResourceToolObserver
{
    private JPanel mainPanel;
    private JButton addButton = new JButton();
    private JButton resetButton = new JButton();
    private JButton addCopyClearButton = new JButton();
    private JLabel textAlreadyExistsStatusLabel = new JLabel();
    private JButton useThisTextButton = new JButton();
    private JLabel keyAlreadyExistsStatusLabel = new JLabel();
    private JButton useThisKeyButton = new JButton();
    /**
     * While true, every text edit overwrites the key field with a generated unique key. Any key
     * event in the key field sets it false; a successful add or a reset sets it back to true.
     */
    private boolean synchronizeResourceKey = true;
    private JLabel modifiedLabel = new JLabel(" ");
    private JTextField textField = new JTextField();
    private JTextField resourceKeyField = new JTextField();
    private JTextField noteField = new JTextField();
    private JComboBox sectionComboBox = new JComboBox();
    private JButton pasteTextButton = new JButton();
    private JButton copyResourceKeyButton = new JButton();
    private JComboBox filesComboBox = new JComboBox();
    /**
     * Captured from the text field before any warning colors are applied, and used to restore
     * foregrounds after red or magenta warnings are cleared.
     */
    private Color defaultTextColor = null;
    /**
     * Restores the section editor's background after the red "sections are required" warning is
     * cleared.
     */
    private Color defaultBackgroundColor = null;
    /**
     * Set true by any edit to the fields or combo boxes. Together with open resource files, it
     * decides whether the Add buttons are enabled.
     */
    private boolean wasModified = false;
    /**
     * Supplies files, sections, key generation and lookups, and receives each added resource.
     */
    private ResourceEditor resourceMaster;
    /**
     * Preference keys stored under the user node for this class's package.
     */
    private final static String LAST_SELECTED_SECTION = "last-selected-section";
    private final static String LAST_SELECTED_FILE = "last-selected-file";


    public JPanel getMainPanel()
    {
        return mainPanel;
    }

    public AddResourcePanel(ResourceEditor resourceMaster)
    {
        this.resourceMaster = resourceMaster;
        // The panel registers as an observer before its components are laid out.
        resourceMaster.addResourceObserver(this, true);
        // The colors must be captured before createMainPanel, because createMessagePanel calls
        // notifyKeyIsUnique and notifyTextIsUnique, which apply defaultTextColor.
        defaultTextColor = textField.getForeground();
        defaultBackgroundColor = textField.getBackground();
        createMainPanel();
        // Settings are restored before setupListeners runs, so selecting the saved file and
        // section neither repopulates sections nor marks the panel modified.
        restoreSettings();
        setupListeners();
    }

    private void restoreSettings()
    {
        // Preferences.get returns null for a key that has never been stored, so on a first run
        // both selections keep their defaults.
        Preferences preferences = Preferences.userNodeForPackage(getClass());
        String lastSection = preferences.get(LAST_SELECTED_SECTION, null);
        String lastFile = preferences.get(LAST_SELECTED_FILE, null);
        if (lastFile != null)
        {
            File file = new File(lastFile);
            setSelectedFile(file);
        }
        if (lastSection != null)
            setSelectedSection(lastSection);

        // Listeners are not attached yet, so the color and tooltip checks are run by hand to match
        // the restored selection.
        testForNewFile();
        testForNewSection();
        testForIllegalSection();
    }

    private void saveSettings()
    {
        Preferences preferences = Preferences.userNodeForPackage(getClass());
        String lastSection = getSelectedSection();
        File lastFile = getSelectedFile();
        // Preferences.put rejects a null value, so a missing section is stored as an empty string.
        if (lastSection == null)
            lastSection = "";
        preferences.put(LAST_SELECTED_SECTION, lastSection);
        // A missing file is likewise stored as an empty string; otherwise the absolute path is
        // stored, so the selection does not depend on the working directory.
        if (lastFile == null)
            preferences.put(LAST_SELECTED_FILE, "");
        else
            preferences.put(LAST_SELECTED_FILE, lastFile.getAbsolutePath());
    }

    public void shuttingDown()
    {
        saveSettings();
    }

    private void createMainPanel()
    {
        mainPanel = new JPanel();
        // The panel stacks the fields, the duplicate messages and the buttons vertically. The
        // vertical glue before the last separator pushes the button row to the bottom.
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainPanel.add(createResourceFieldsPanel());
        mainPanel.add(Box.createVerticalStrut(10));
        mainPanel.add(new JSeparator());
        mainPanel.add(Box.createVerticalStrut(10));
        mainPanel.add(createMessagePanel());
        mainPanel.add(Box.createVerticalGlue());
        mainPanel.add(Box.createVerticalStrut(10));
        mainPanel.add(new JSeparator());
        mainPanel.add(Box.createVerticalStrut(10));
        mainPanel.add(createButtonPanel());
    }

    private JPanel createResourceFieldsPanel()
    {
        JPanel resourceFieldPanel = new JPanel();
        resourceFieldPanel.setLayout(new BoxLayout(resourceFieldPanel, BoxLayout.Y_AXIS));
        resourceFieldPanel.add(getModifiedPanel());
        resourceFieldPanel.add(Box.createVerticalStrut(10));
        resourceFieldPanel.add(new JSeparator());
        resourceFieldPanel.add(Box.createVerticalStrut(10));
        resourceFieldPanel.add(getSideBySideComponentsWithHeaderPanel("Text:", textField, pasteTextButton));
        resourceFieldPanel.add(Box.createVerticalStrut(5));
        resourceFieldPanel.add(getSideBySideComponentsWithHeaderPanel("Resource Key:", resourceKeyField, copyResourceKeyButton));
        resourceFieldPanel.add(Box.createVerticalStrut(5));
        resourceFieldPanel.add(getComponentWithHeaderPanel(noteField, "Note to Translator:"));
        resourceFieldPanel.add(Box.createVerticalStrut(10));
        resourceFieldPanel.add(new JSeparator());
        resourceFieldPanel.add(Box.createVerticalStrut(10));
        resourceFieldPanel.add(getComponentWithHeaderPanel(filesComboBox, "Resource File:"));
        resourceFieldPanel.add(Box.createVerticalStrut(5));
        resourceFieldPanel.add(getComponentWithHeaderPanel(sectionComboBox, "Resource Section:"));
        resourceFieldPanel.add(Box.createVerticalGlue());
        // Both combo boxes are editable, so a new file path or section name can be typed.
        // getSelectedFile and getSelectedSection read the editor rather than the selected item, so
        // typed text is what gets used.
        filesComboBox.setEditable(true);
        sectionComboBox.setEditable(true);
        return resourceFieldPanel;
    }

    private JPanel getModifiedPanel()
    {
        JPanel panel = new JPanel(new BorderLayout());
        // The label starts as a single space rather than empty, so it keeps its height before any
        // message is shown.
        Font font = modifiedLabel.getFont().deriveFont(Font.BOLD, 14.0f);
        modifiedLabel.setFont(font);
        modifiedLabel.setForeground(Color.red);
        JPanel labelPanel = new JPanel();
        labelPanel.add(modifiedLabel);
        panel.add(labelPanel, BorderLayout.CENTER);
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(addCopyClearButton);
        panel.add(buttonPanel, BorderLayout.EAST);
        return panel;
    }

    private JPanel createMessagePanel()
    {
        JPanel outterPanel = new JPanel(new BorderLayout());
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(textAlreadyExistsStatusLabel);
        panel.add(useThisTextButton);
        panel.add(Box.createVerticalStrut(10));
        panel.add(new JSeparator());
        panel.add(Box.createVerticalStrut(10));
        panel.add(keyAlreadyExistsStatusLabel);
        panel.add(useThisKeyButton);
        panel.add(Box.createVerticalGlue());
        outterPanel.add(panel, BorderLayout.NORTH);
        // Starts with both duplicate messages blank and the "Use Existing Resource" buttons
        // hidden.
        notifyKeyIsUnique();
        notifyTextIsUnique();
        return outterPanel;
    }

    private JPanel createButtonPanel()
    {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
        panel.add(Box.createHorizontalGlue());
        panel.add(resetButton);
        panel.add(Box.createHorizontalStrut(5));
        panel.add(addButton);
        return panel;
    }

    private void setupListeners()
    {
        pasteTextButton.setAction(new AbstractAction("Paste")
        {
            public void actionPerformed(ActionEvent e)
            {
                pasteTextFromClipbloard();
            }
        });
        copyResourceKeyButton.setAction(new AbstractAction("Copy")
        {
            public void actionPerformed(ActionEvent e)
            {
                copyResourceKeyToClipboard();
            }
        });
        // Repopulates the sections when a file is chosen. A second listener on the same combo box,
        // added below, also runs its checks on each selection.
        filesComboBox.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                if (e.getStateChange() == ItemEvent.SELECTED)
                    populateSections();
            }
        });
        // Each text edit regenerates the key (when synchronizing), re-checks for duplicate text
        // and marks the panel modified. This also fires for programmatic setText calls such as
        // paste, reset and fill-in.
        textField.getDocument().addDocumentListener(new SameFunctionDocumentListener()
        {
            public void changeMade()
            {
                updateResourceKey();
                setModified(true);
            }
        });
        // Every key event switches off automatic key generation, including keys that change
        // nothing, such as arrows. keyPressed fires before the document changes, so by the time
        // the listener below runs on a typed character, synchronization is already off.
        resourceKeyField.addKeyListener(new KeyListener()
        {
            public void keyTyped(KeyEvent e)
            {
                handleResourceKeyTyped();
            }

            public void keyPressed(KeyEvent e)
            {
                handleResourceKeyTyped();
            }

            public void keyReleased(KeyEvent e)
            {
                handleResourceKeyTyped();
            }
        });
        // Runs for programmatic changes as well. handleResourceKeyChange returns at once while
        // synchronizing, so generated keys are not checked against existing ones.
        resourceKeyField.getDocument().addDocumentListener(new SameFunctionDocumentListener()
        {
            public void changeMade()
            {
                handleResourceKeyChange();
                setModified(true);
            }
        });
        // A section choice refreshes the new-section and missing-section indicators and counts as
        // a modification.
        sectionComboBox.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                if (e.getStateChange() == ItemEvent.SELECTED)
                {
                    testForNewSection();
                    testForIllegalSection();
                    setModified(true);
                }
            }
        });
        // A file choice recolors the file and section editors, because whether a section is new
        // depends on the selected file.
        filesComboBox.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                if (e.getStateChange() == ItemEvent.SELECTED)
                {
                    testForNewFile();
                    testForNewSection();
                    setModified(true);
                }
            }
        });
        noteField.getDocument().addDocumentListener(new SameFunctionDocumentListener()
        {
            public void changeMade()
            {
                setModified(true);
            }
        });
        // The cast expects each combo's editor component to be a JTextField. If the cast or
        // anything else here throws, the trace is printed, the typing listeners are not attached,
        // and the rest of the setup still runs.
        try
        {
            ((JTextField)sectionComboBox.getEditor().getEditorComponent()).getDocument().addDocumentListener(new SameFunctionDocumentListener()
            {
                public void changeMade()
                {
                    testForNewSection();
                    testForIllegalSection();
                }
            });
            ((JTextField)filesComboBox.getEditor().getEditorComponent()).getDocument().addDocumentListener(new SameFunctionDocumentListener()
            {
                public void changeMade()
                {
                    testForNewFile();
                    testForNewSection();
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        addButton.setAction(new AbstractAction("Add")
        {
            public void actionPerformed(ActionEvent e)
            {
                addCurrentResource();
            }
        });

        // If the add fails, wasModified stays true and the action stops without copying or
        // clearing. The key is copied before reset because reset empties the key field.
        addCopyClearButton.setAction(new AbstractAction("Add/Copy/Reset")
        {
            public void actionPerformed(ActionEvent e)
            {
                addCurrentResource();
                if (wasModified)
                    return;
                copyResourceKeyToClipboard();
                reset();
            }
        });
        resetButton.setAction(new AbstractAction("Reset")
        {
            public void actionPerformed(ActionEvent e)
            {
                reset();
            }
        });
        // Loads the first existing resource whose text matches the current text.
        useThisTextButton.setAction(new AbstractAction("Use Existing Resource")
        {
            public void actionPerformed(ActionEvent e)
            {
                fillInFieldsFromText(textField.getText());
            }
        });
        // Loads the existing resource that already uses the typed key.
        useThisKeyButton.setAction(new AbstractAction("Use Existing Resource")
        {
            public void actionPerformed(ActionEvent e)
            {
                fillInFieldsFromKey(resourceKeyField.getText());
            }
        });
    }

    /**
     * The typed section is read before removeAllItems and written back into the editor afterwards,
     * so switching files keeps what the user entered. A null or empty previous value leaves the
     * combo box's own selection.
     */
    private void populateSections()
    {
        String previousSection = getSelectedSection();
        sectionComboBox.removeAllItems();
        File file = getSelectedFile();
        if (file == null)
            return;
        // Section names come back as a raw list, and each entry is cast to String.
        List sections = resourceMaster.getSectionForFile(file);
        for (Iterator iterator = sections.iterator(); iterator.hasNext();)
        {
            String sectionName = (String)iterator.next();
            sectionComboBox.addItem(sectionName);
        }
        if (previousSection != null && !previousSection.equals(""))
        {
            sectionComboBox.getEditor().setItem(previousSection);
        }
    }

    private void pasteTextFromClipbloard()
    {
        try
        {
            // Clipboard contents that are absent or not text are ignored without a message. Any
            // failure, including while reading the data, is shown in an ExceptionPanel.
            Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
            if (t == null)
                return;
            if (!t.isDataFlavorSupported(DataFlavor.stringFlavor))
                return;
            Object o = t.getTransferData(DataFlavor.stringFlavor);
            String text = o.toString();
            // Setting the text fires the text listener, so a key is generated and duplicates are
            // checked just as if the user had typed it. Selecting all lets the next keystroke
            // replace the pasted text.
            textField.setText(text);
            textField.requestFocus();
            textField.selectAll();
        }
        catch (Throwable e)
        {
            ExceptionPanel.displayException(e, mainPanel);
        }
    }

    private void copyResourceKeyToClipboard()
    {
        String resourceKey = resourceKeyField.getText();
        // A null or empty key is not copied, and the clipboard keeps its previous contents.
        if (resourceKey != null && !resourceKey.equals(""))
        {
            StringSelection selection = new StringSelection(resourceKey);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, null);
        }
    }

    /**
     * Colors the file editor magenta, with an explanatory tooltip, when the chosen path is not
     * among the editor's files (compared with File.equals). A known file restores the default
     * color and removes the tooltip.
     */
    private void testForNewFile()
    {
        File file = getSelectedFile();
        Color color;
        String tooltip;
        if (!resourceMaster.getFiles().contains(file))
        {
            color = Color.magenta;
            tooltip = "File '" + file.getAbsolutePath() + "' is new. Saving will create a new resource file.";
        }
        else
        {
            color = defaultTextColor;
            tooltip = null;
        }
        filesComboBox.setToolTipText(tooltip);
        filesComboBox.getEditor().getEditorComponent().setForeground(color);
    }

    /**
     * An empty or null section returns without changing the color or tooltip; that case is handled
     * by testForIllegalSection. Otherwise the text turns magenta if the section is not listed for
     * the selected file.
     */
    private void testForNewSection()
    {
        String section = getSelectedSection();
        if (section == null || section.equals(""))
            return;
        File file = getSelectedFile();
        List sections = resourceMaster.getSectionForFile(file);
        Color color;
        String tooltip;
        if (!sections.contains(section))
        {
            color = Color.magenta;
            tooltip = "Section '" + section + "' is new for file " + file.getAbsolutePath();
        }
        else
        {
            color = defaultTextColor;
            tooltip = null;
        }
        sectionComboBox.setToolTipText(tooltip);
        sectionComboBox.getEditor().getEditorComponent().setForeground(color);
    }

    /**
     * This check works on the background, while testForNewSection works on the foreground, so a
     * new section and a missing section can be shown at the same time. Both write the same
     * tooltip, and callers run this one last.
     */
    private void testForIllegalSection()
    {
        String section = getSelectedSection();
        String tooltip;
        Color color;
        if (section == null || section.equals(""))
        {
            tooltip = "sections are required";
            color = Color.red;
        }
        else
        {
            tooltip = null;
            color = defaultBackgroundColor;
        }
        sectionComboBox.setToolTipText(tooltip);
        sectionComboBox.getEditor().getEditorComponent().setBackground(color);
    }

    /**
     * Routes insert, remove and attribute-change document events to a single changeMade callback.
     */
    private abstract class SameFunctionDocumentListener
        implements DocumentListener
    {
        public void changedUpdate(DocumentEvent e)
        {
            changeMade();
        }

        public void insertUpdate(DocumentEvent e)
        {
            changeMade();
        }

        public void removeUpdate(DocumentEvent e)
        {
            changeMade();
        }

        public abstract void changeMade();
    }

    /**
     * When addResource fails, the error is shown and the panel stays marked modified. Otherwise
     * the panel is marked unmodified and key generation resumes.
     */
    private void addCurrentResource()
    {
        String text = textField.getText();
        String key = resourceKeyField.getText();
        String note = noteField.getText();
        String section = getSelectedSection();
        // Values come from the editors, so a typed but unlisted file path or section is passed to
        // addResource as is.
        File file = getSelectedFile();
        try
        {
            resourceMaster.addResource(text, key, note, section, file);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            ExceptionPanel.displayException(e, mainPanel);
            return;
        }
        synchronizeResourceKey = true;
        setModified(false);
    }

    /**
     * Called from every key event in the key field; from then on, text edits no longer overwrite
     * the key.
     */
    private void handleResourceKeyTyped()
    {
        synchronizeResourceKey = false;
    }

    /**
     * While synchronizing, the generated key is written into the key field. The key listener then
     * returns early, so that key is not shown as already used. A null result from
     * getResourcesFromText means the text is unique; any list shows the duplicate message.
     */
    private void updateResourceKey()
    {
        String text = textField.getText();
        if (synchronizeResourceKey)
        {
            String resourceKey = resourceMaster.generateUniqueResourceKey(text);
            resourceKeyField.setText(resourceKey);
        }
        List resourceList = resourceMaster.getResourcesFromText(text);
        if (resourceList == null)
        {
            notifyTextIsUnique();
        }
        else
        {
            notifyTextAlreadyExists(text, resourceList);
        }
    }

    /**
     * Runs only after the user has typed in the key field. A key that matches an existing resource
     * shows that resource's text and file in red.
     */
    private void handleResourceKeyChange()
    {
        if (synchronizeResourceKey)
            return;
        String key = resourceKeyField.getText();
        ResourceEditor.Resource resource = resourceMaster.getResourceFromKey(key);
        if (resource == null)
            notifyKeyIsUnique();
        else
            notifyKeyIsAlreadyUsed(resource);
    }

    private void notifyKeyIsUnique()
    {
        useThisKeyButton.setVisible(false);
        keyAlreadyExistsStatusLabel.setText(" ");
        keyAlreadyExistsStatusLabel.setForeground(defaultTextColor);
        resourceKeyField.setForeground(defaultTextColor);
    }

    private void notifyKeyIsAlreadyUsed(ResourceEditor.Resource resource)
    {
        useThisKeyButton.setVisible(true);
        keyAlreadyExistsStatusLabel.setText("The key '" + resource.getKey() + "' is already used for text '" + resource.getText() + "' in '" + resource.getFile().getName() + "'");
        keyAlreadyExistsStatusLabel.setForeground(Color.red);
        resourceKeyField.setForeground(Color.red);
    }

    /**
     * The message is built from the first matching resource. With exactly one match it names that
     * key and its file; with, say, three matches it gives the count of 3 and the first key.
     */
    private void notifyTextAlreadyExists(String text, List resourceList)
    {
        String message;
        ResourceEditor.Resource previouseResource = (ResourceEditor.Resource)resourceList.get(0);
        if (resourceList.size() == 1)
            message = "The text '" + text + "' is already used by key '" + previouseResource.getKey() + "' in '" + previouseResource.getFile().getName() + "'";
        else
            message = "The text '" + text + "' is already used by a total of " + resourceList.size() + " keys. other keys. The first one is '" + previouseResource.getKey() + "'.";
        useThisTextButton.setVisible(true);
        textAlreadyExistsStatusLabel.setForeground(Color.red);
        textAlreadyExistsStatusLabel.setText(message);
        textField.setForeground(Color.red);
    }

    private void notifyTextIsUnique()
    {
        useThisTextButton.setVisible(false);
        textAlreadyExistsStatusLabel.setForeground(defaultTextColor);
        textAlreadyExistsStatusLabel.setText(" ");
        textField.setForeground(defaultTextColor);
    }

    /**
     * Synchronization is turned back on first. Clearing the text then runs updateResourceKey on an
     * empty string, which sets a generated key that the next line clears. The notify calls clear
     * any warnings those updates raised, and setModified(false) comes last because each setText
     * marked the panel modified. The file and section selections are kept.
     */
    private void reset()
    {
        synchronizeResourceKey = true;
        textField.setText("");
        noteField.setText("");
        resourceKeyField.setText("");
        notifyTextIsUnique();
        notifyKeyIsUnique();
        setModified(false);
    }

    /**
     * The file list is rebuilt before the sections, because populateSections reads the file
     * selected after the rebuild; the enabled state is updated last.
     */
    public void resourceDirectoryChanged()
    {
        populateFilesComboBox();
        populateSections();
        enableButtonsAppropriately();
    }

    /**
     * Resource content changes need no update here; duplicate checks run again on the next edit.
     */
    public void resourcesModified()
    {
    }

    /**
     * The Add buttons need both an open resource file and a pending modification; the other
     * controls need only open files. For example, with files open and nothing modified, Add is
     * disabled while Reset and the fields stay enabled.
     */
    private void enableButtonsAppropriately()
    {
        boolean enable = resourceMaster.hasResourceFilesOpen();
        if (wasModified && enable)
        {
            addButton.setEnabled(true);
            addCopyClearButton.setEnabled(true);
        }
        else
        {
            addButton.setEnabled(false);
            addCopyClearButton.setEnabled(false);
        }
        resetButton.setEnabled(enable);
        textField.setEnabled(enable);
        resourceKeyField.setEnabled(enable);
        noteField.setEnabled(enable);
        sectionComboBox.setEnabled(enable);
        filesComboBox.setEnabled(enable);
    }

    /**
     * Puts a left-aligned header above the component and caps the component's height at the taller
     * of the two preferred heights, so a vertical BoxLayout does not stretch it; its width is
     * unbounded.
     */
    public static JPanel getComponentWithHeaderPanel(JComponent component, String headerText)
    {
        JPanel panel = new JPanel();
        JPanel headerPanel = new JPanel();
        JLabel header = new JLabel(headerText);

        headerPanel.setLayout(new BoxLayout(headerPanel, BoxLayout.X_AXIS));
        headerPanel.add(header);
        headerPanel.add(Box.createHorizontalGlue());

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(headerPanel);
        panel.add(component);
        int height = Math.max(header.getPreferredSize().height, component.getPreferredSize().height);
        component.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));

        return panel;
    }

    /**
     * Puts a header above a row where the left component fills the center and the right one sits
     * to the east after a 15-pixel gap. Every part is capped at the tallest preferred height: a
     * field of 20 and a button of 26 both get 26. The left component prefers a width of 200.
     */
    public static JPanel getSideBySideComponentsWithHeaderPanel(String headerText, JComponent leftComponent, JComponent rightComponent)
    {
        JPanel mainPanel = new JPanel();
        JPanel panel = new JPanel();
        JPanel innerPanel = new JPanel();
        JPanel rightInnerPanel = new JPanel();
        JPanel headerPanel = new JPanel();
        JLabel header = new JLabel(headerText);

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
        leftComponent.setMinimumSize(new Dimension(200, height));
        leftComponent.setPreferredSize(new Dimension(200, height));
        rightComponent.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
        rightComponent.setMinimumSize(new Dimension(10, height));

        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.add(panel);

        return mainPanel;
    }

    /**
     * Files are added as File objects, so picking one from the list gives getSelectedFile a File
     * directly.
     */
    private void populateFilesComboBox()
    {
        filesComboBox.removeAllItems();
        for (Iterator iterator = resourceMaster.getFiles().iterator(); iterator.hasNext();)
        {
            File file = (File)iterator.next();
            filesComboBox.addItem(file);
        }
    }

    /**
     * The editor holds a File when one was picked from the list, or the typed text otherwise,
     * which is then turned into a File.
     */
    public File getSelectedFile()
    {
        Object object = filesComboBox.getEditor().getItem();
        if (object instanceof File)
            return (File)object;
        return new File(object.toString());
    }

    public void setSelectedFile(File file)
    {
        filesComboBox.setSelectedItem(file);
    }

    /**
     * The editor item is cast to String; the section items added by populateSections are Strings.
     */
    public String getSelectedSection()
    {
        String sectionName = (String)sectionComboBox.getEditor().getItem();
        return sectionName;
    }

    public void setSelectedSection(String lastSection)
    {
        sectionComboBox.setSelectedItem(lastSection);
    }

    /**
     * Uses the first resource with this text. Filling the fields fires the listeners, which raise
     * duplicate warnings again because the text and key now match an existing resource, so those
     * warnings are cleared afterwards.
     */
    private void fillInFieldsFromText(String text)
    {
        List list = resourceMaster.getResourcesFromText(text);
        if (list.isEmpty())
            return;
        ResourceEditor.Resource resource = (ResourceEditor.Resource)list.get(0);
        fillInFieldsFromResource(resource);
        notifyKeyIsUnique();
        notifyTextIsUnique();
    }

    /**
     * When no resource uses the key, fillInFieldsFromResource leaves the fields unchanged, but the
     * key and text warnings are still cleared.
     */
    private void fillInFieldsFromKey(String key)
    {
        ResourceEditor.Resource resource = resourceMaster.getResourceFromKey(key);
        fillInFieldsFromResource(resource);
        notifyKeyIsUnique();
        notifyTextIsUnique();
    }

    /**
     * The text is set before the key. When synchronization is on, the text listener writes a
     * generated key, which the next line replaces with the resource's own key. Each setText also
     * marks the panel modified, so Add becomes available.
     */
    private void fillInFieldsFromResource(ResourceEditor.Resource resource)
    {
        if (resource == null)
            return;
        textField.setText(resource.getText());
        resourceKeyField.setText(resource.getKey());
        noteField.setText(resource.getNote());
        setSelectedSection(resource.getSection());
        setSelectedFile(resource.getFile());
    }

    /**
     * The flag is stored before enableButtonsAppropriately runs, because that method reads
     * wasModified to decide whether the Add buttons are enabled.
     */
    private void setModified(boolean modified)
    {
        wasModified = modified;
        enableButtonsAppropriately();
        if (wasModified)
        {
            addButton.setForeground(Color.red);
            addCopyClearButton.setForeground(Color.red);
            modifiedLabel.setText("Current Key/Value Modified (Add Required)");
        }
        else
        {
            addButton.setForeground(Color.black);
            addCopyClearButton.setForeground(Color.black);
            modifiedLabel.setText(" ");
        }
    }
}
