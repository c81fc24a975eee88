/*
 * Runs a modeless Swing find dialog, with an optional replace mode, that leaves the actual
 * searching and replacing to a FindReplaceDialogInteraction callback. The dialog is built once, on
 * the first show. A search clears the result list and calls performSearch. The callback then
 * reports each hit through foundAMatch and must finish by calling searchComplete, which updates
 * the buttons and the status text. Replace sends the checked results to performReplace and removes
 * from the list every result the callback returns as replaced. Text history, the case option and
 * the window geometry are written to Java Preferences on close and read back when the dialog is
 * built.
 */
package com.callazo.green.common.ui;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicComboBoxEditor;

/**
 * Implements InternationalizationObserver so the language system can call languageInfoChanged to
 * relabel and re-font every widget. The widget fields stay null until setupUI has built the
 * dialog.
 */
public class FindReplaceDialog implements InternationalizationObserver {
    // UI element internationalization key constants
    private static final String FIND_REPLACE_TITLE = "find-replace-title";
    private static final String FIND_ONLY_TITLE = "find-only-title";
    private static final String CASE_SENSITIVE = "find-replace-case-sensitive";
    private static final String FIND_WHAT = "find-replace-what";
    private static final String REPLACE_WITH = "find-replace-with";
    private static final String FOUND_ITEMS = "find-replace-found-items";
    private static final String CHECK_ALL = "find-replace-check-all";
    private static final String UNCHECK_ALL = "find-replace-uncheck-all";
    private static final String CLOSE = "general-close";
    private static final String FIND_BUTTON = "find-replace-find-button";
    private static final String REPLACE_BUTTON = "find-replace-replace-button";

    // internationalization keys for status bar messages
    private static final String FOUND_NO_ITEMS = "find-replace-search-complete-found-no-items";
    /**
     * These keys are MessageFormat patterns. In searchComplete, argument 0 is the last searched
     * text, and the many-items pattern also gets the result count as argument 1. The
     * replace-complete pattern gets the search text and the replacement text.
     */
    private static final String FOUND_ONE_ITEM = "find-replace-search-complete-found-one-item";
    private static final String FOUND_MANY_ITEMS = "find-replace-search-complete-found-many-items";
    private static final String REPLACE_COMPLETE = "find-replace-replace-complete";

    /**
     * Stays null until the first setupUI call, and setupUI tests it to make sure the widget tree
     * is built only once.
     */
    private JDialog dialog;
    private JFrame parent;
    private FindReplaceDialogInteraction interaction;
    /**
     * When false, replaceWith, replaceButton, checkAllButton, uncheckAllButton and
     * replaceWithHeaderLabel are never created and stay null, so every use of them is guarded by
     * this flag.
     */
    private boolean allowReplace;
    private LanguageInfo applicationLanguageInfo;

    // UI elements that need translation
    private JCheckBoxList2 checkBoxList;
    private JComboBox findWhat;
    private JComboBox replaceWith;
    private JCheckBox caseSensitiveCheckBox;
    private JLabel foundItemsLabel;
    private JButton closeButton;
    private JButton findButton;
    private JLabel findWhatHeaderLabel;
    private JLabel replaceWithHeaderLabel;
    private JLabel statusLabel;
    private JButton checkAllButton;
    private JButton uncheckAllButton;
    private JButton replaceButton;
    /**
     * Read only while getOptionsPanel builds the options panel, so it must be set before the first
     * call to show to have any effect.
     */
    private JPanel extraFindPanel = null;

    // stored status for dynamically generated status bar messages
    private String lastSearchedForText = null;
    /**
     * Captured by search and reused by replace, so a replace always works on the text and case
     * setting of the last search, not on whatever is in the find box now. When the search is
     * case-insensitive the stored text is lower-cased.
     */
    private boolean lastSearchCaseSensitive = false;

    /**
     * Used by the history trim in getSelectedValueFromComboBoxAndStoreResult. A new text removes
     * index 20 only when the box already holds more than 20 entries. So at 20 entries a new text
     * grows it to 21, and at 21 entries it stays at 21.
     */
    private static final int MAXIMUM_COMBO_BOX_SIZE = 20;

    /**
     * Pairs the opaque object reported by the callback with its display text. toString supplies
     * the label shown in the check box list, and foundItem is what goes back to the callback.
     */
    private class MyFoundItem {
        private Object foundItem;
        private String text;

        public MyFoundItem(Object foundItem, String text) {
            this.foundItem = foundItem;
            this.text = text;
        }

        public String toString() {
            return text;
        }
    }

    /**
     * Only stores its arguments; no Swing components exist until show is called.
     */
    public FindReplaceDialog(JFrame parent, FindReplaceDialogInteraction interaction, boolean allowReplace, LanguageInfo applicationLanguageInfo) {
        this.parent = parent;
        this.interaction = interaction;
        this.allowReplace = allowReplace;
        this.applicationLanguageInfo = applicationLanguageInfo;
    }

    /**
     * Lets the host add its own controls under the case-sensitive check box.
     */
    public void setExtraFindPanel(JPanel extraFindPanel) {
        this.extraFindPanel = extraFindPanel;
    }

    /**
     * Every call clears the previous results and disables the replace controls, even when the
     * dialog is reused. Selecting all of the find text lets the user type over the last search at
     * once.
     */
    public void show() {
        setupUI();
        reset();
        dialog.setVisible(true);
        findWhat.getEditor().selectAll();
        findWhat.requestFocus();
    }

    /**
     * The order matters. The panels must create every widget before restoreUserOptions fills the
     * combo boxes and sizes the window, and before languageInfoChanged sets the labels and
     * replaces the placeholder title.
     */
    private void setupUI() {
        if (dialog != null) {
            return;
        }
        JPanel outterPanel = new JPanel(new BorderLayout());
        JPanel mainPanel = new JPanel(new BorderLayout());

        dialog = new JDialog(parent, "Need a title!", false);
        dialog.getContentPane().add(outterPanel);

        mainPanel.add(getCenterPanel(), BorderLayout.CENTER);
        mainPanel.add(getButtonPanel(), BorderLayout.EAST);

        outterPanel.add(mainPanel, BorderLayout.CENTER);

        outterPanel.add(getStatusBarPanel(), BorderLayout.SOUTH);

        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 2, 10));

        // Turning off the default close sends the window close button, like Escape, through
        // close(). That way the options are saved and the callback is told the dialog closed.
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        dialog.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                close();
            }
        });
        dialog.getRootPane().registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                close();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        restoreUserOptions();
        languageInfoChanged(applicationLanguageInfo);
    }

    private JPanel getCenterPanel() {
        JPanel panel = new JPanel(new BorderLayout());

        panel.add(getOptionsPanel(), BorderLayout.NORTH);
        panel.add(getFoundListPanel(), BorderLayout.CENTER);
        // Without replace, the replace field is left out of the layout entirely.
        if (allowReplace) {
            panel.add(getReplacePanel(), BorderLayout.SOUTH);
        }

        return panel;
    }

    private JPanel getStatusBarPanel() {
        JPanel panel = new JPanel();

        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        // A single space gives the label a text height before any status message is shown.
        statusLabel = new JLabel(" ");

        panel.add(Box.createRigidArea(new Dimension(5, 0)));
        panel.add(statusLabel);
        panel.add(Box.createRigidArea(new Dimension(5, 0)));
        panel.add(Box.createHorizontalGlue());

        panel.setBorder(BorderFactory.createLoweredBevelBorder());
        // Caps the status bar height so a growing dialog gives its extra space to the result list.
        panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 24));

        return panel;
    }

    private JPanel getOptionsPanel() {
        JPanel panel = new JPanel();

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        findWhat = new JComboBox();
        findWhat.setEditable(true);
        caseSensitiveCheckBox = new JCheckBox();
        findWhatHeaderLabel = new JLabel();

        panel.add(getComponentWithHeaderPanel(findWhat, findWhatHeaderLabel));
        panel.add(Box.createVerticalStrut(5));
        panel.add(caseSensitiveCheckBox);

        if(extraFindPanel != null){
            panel.add(extraFindPanel);
        }

        panel.add(Box.createVerticalStrut(10));
        // Pressing Enter in the find editor runs a search, the same as the Find button. The
        // listener is on the editor's component because the combo box itself does not get the
        // typed keys.
        findWhat.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    search();
                }
            }
        });
        return panel;
    }

    private JPanel getReplacePanel() {
        JPanel panel = new JPanel();

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        replaceWith = new JComboBox();
        replaceWith.setEditable(true);
        replaceWithHeaderLabel = new JLabel();

        panel.add(Box.createVerticalStrut(10));
        panel.add(getComponentWithHeaderPanel(replaceWith, replaceWithHeaderLabel));
        panel.add(Box.createVerticalStrut(10));

        // Enter in the replacement editor runs replace, the same as the Replace button.
        replaceWith.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    replace();
                }
            }
        });
        return panel;
    }

    private JPanel getFoundListPanel() {
        JPanel panel = new JPanel(new BorderLayout());
        // allowReplace is passed to the list, and check-all and uncheck-all are added only in
        // replace mode.
        checkBoxList = new JCheckBoxList2(allowReplace);
        JScrollPane scroll = new JScrollPane(checkBoxList);

        foundItemsLabel = new JLabel();
        panel.add(foundItemsLabel, BorderLayout.NORTH);
        panel.add(scroll, BorderLayout.CENTER);

        if (allowReplace) {
            panel.add(getCheckAllPanel(), BorderLayout.SOUTH);
        }

        // selection related stuff
        checkBoxList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Waits for the final, non-adjusting selection event, so the callback navigates once per
        // selection change. This covers clicks and setSelectedIndex calls made by foundAMatch or
        // searchComplete.
        checkBoxList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                if (!e.getValueIsAdjusting()) {
                    selectItemFromListInView();
                }
            }
        });
        // Checking or unchecking a row can change whether anything is checked, so the replace
        // controls are updated on every change.
        checkBoxList.addCheckedStatusChangedListener(new JCheckBoxList2.CheckedStatusChangeListener() {
            public void checkedStatusChanged(int indexOfItem) {
                enableButtonsAppropriately();
            }
        });
        return panel;
    }

    private JPanel getCheckAllPanel() {
        JPanel panel = new JPanel();

        panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

        checkAllButton = new JButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                checkAll();
            }
        });

        uncheckAllButton = new JButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                uncheckAll();
            }
        });

        checkAllButton.setMargin(new Insets(0, 2, 0, 2));
        uncheckAllButton.setMargin(new Insets(0, 2, 0, 2));

        panel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
        panel.add(checkAllButton);
        panel.add(Box.createHorizontalStrut(10));
        panel.add(uncheckAllButton);
        panel.add(Box.createHorizontalGlue());

        return panel;
    }

    /**
     * getSelectedValue returns null when the selection is cleared, and selectItem ignores that
     * case.
     */
    private void selectItemFromListInView() {
        MyFoundItem foundItem = (MyFoundItem) checkBoxList.getSelectedValue();
        selectItem(foundItem);
    }

    /**
     * Unwraps the list entry and hands its original object to the callback so the host can show
     * it.
     */
    private void selectItem(MyFoundItem foundItem) {
        if (foundItem == null) {
            return;
        }
        interaction.resultsSelected(foundItem.foundItem);
    }

    /**
     * Find comes first, then Replace in replace mode, then Close, stacked vertically with glue
     * below to keep them at the top.
     */
    private JPanel getButtonPanel() {
        JPanel panel = new JPanel();

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        closeButton = new JButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                close();
            }
        });

        findButton = new JButton(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                search();
            }
        });

        if (allowReplace) {
            replaceButton = new JButton(new AbstractAction() {
                public void actionPerformed(ActionEvent e) {
                    replace();
                }
            });
        }

        panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));

        panel.add(findButton);
        panel.add(Box.createVerticalStrut(10));

        if (allowReplace) {
            panel.add(replaceButton);
            panel.add(Box.createVerticalStrut(10));
        }

        panel.add(closeButton);
        panel.add(Box.createVerticalGlue());

        return panel;
    }

    /**
     * Clears the results and disables every replace control until a search completes with at least
     * one checked item. The status label is left as it was.
     */
    private void reset() {
        checkBoxList.clear();
        if (allowReplace) {
            replaceButton.setEnabled(false);
            replaceWith.setEditable(false);
            replaceWith.setEnabled(false);
            checkAllButton.setEnabled(false);
            uncheckAllButton.setEnabled(false);
        }
    }

    /**
     * The list is cleared before performSearch so the foundAMatch calls made during the search add
     * to an empty list. The text is stored in the history before lower-casing: with case
     * sensitivity off, typing "Foo" keeps "Foo" in the history but sends "foo" to the callback.
     * This method never calls searchComplete; the callback is expected to do that.
     */
    private void search() {
        checkBoxList.clear();
        lastSearchedForText = getSelectedValueFromComboBoxAndStoreResult(findWhat);
        lastSearchCaseSensitive = caseSensitiveCheckBox.isSelected();
        if (!lastSearchCaseSensitive) {
            lastSearchedForText = lastSearchedForText.toLowerCase();
        }
        interaction.performSearch(lastSearchedForText, lastSearchCaseSensitive);

    }

    /**
     * Called by the callback when a search ends, and by languageInfoChanged to re-translate the
     * status text. Before any search the list is empty, so the no-items pattern is used. For
     * exactly one hit, that hit is selected and passed to the callback so the host navigates to it
     * at once. For example, 3 hits give the many-items pattern with the arguments (text, 3).
     */
    public void searchComplete() {
        enableButtonsAppropriately();
        String statusTextPattern = null;
        Object[] arguments = null;
        int size = checkBoxList.getModel().getSize();
        switch (size) {
            case 0: {
                statusTextPattern = FOUND_NO_ITEMS;
                arguments = new Object[]{lastSearchedForText};
                break;
            }

            case 1: {
                statusTextPattern = FOUND_ONE_ITEM;
                arguments = new Object[]{lastSearchedForText};
                // select the item in the resulting list
                checkBoxList.setSelectedIndex(0);
                selectItem((MyFoundItem) checkBoxList.getElementAt(0));
                break;
            }

            default: {
                statusTextPattern = FOUND_MANY_ITEMS;
                arguments = new Object[]{lastSearchedForText, new Integer(size)};
                break;
            }
        }
        // The pattern comes from the current language, so this method can rebuild the status
        // message for a new language.
        String formattedStatusText = MessageFormat.format(applicationLanguageInfo.getText(statusTextPattern), arguments);
        statusLabel.setText(formattedStatusText);
    }

    /**
     * Replace and the replacement field need at least one checked result, counted by
     * getCheckedItemCount(true, true). Check-all and uncheck-all need a positive
     * getItemCount(true). In find-only mode these controls do not exist, so the method returns
     * early.
     */
    private void enableButtonsAppropriately() {
        if (!allowReplace) {
            return;
        }
        boolean foundThings = checkBoxList.getModel().getSize() > 0;
        boolean selectedThings = checkBoxList.getCheckedItemCount(true, true) > 0;
        boolean enabledThings = checkBoxList.getItemCount(true) > 0;
        replaceButton.setEnabled(foundThings && selectedThings);
        replaceWith.setEditable(foundThings && selectedThings);
        replaceWith.setEnabled(foundThings && selectedThings);
        checkAllButton.setEnabled(foundThings && enabledThings);
        uncheckAllButton.setEnabled(foundThings && enabledThings);
    }

    /**
     * Returns the combo box's current text and moves it to the top of the history. Example:
     * history ["b", "a"] with "a" entered gives index 1, so "a" is removed and reinserted at 0,
     * giving ["a", "b"]. If the text is already first, nothing changes. A null selection returns
     * "" and leaves the history alone. The cast relies on the no-argument JComboBox constructor,
     * which creates a DefaultComboBoxModel.
     */
    private String getSelectedValueFromComboBoxAndStoreResult(JComboBox comboBox) {
        Object o = comboBox.getSelectedItem();
        if (o == null) {
            return "";
        }
        String text = o.toString();
        int index = getItemIndex(comboBox, text);

        if (index != 0) { // nothing to do if it is already the first item
            // remove the item in the list if it is already there
            if (index != -1) {
                ((DefaultComboBoxModel) comboBox.getModel()).removeElementAt(index);
            }
            // not in there so trim to size
            else if (comboBox.getItemCount() > MAXIMUM_COMBO_BOX_SIZE) {
                ((DefaultComboBoxModel) comboBox.getModel()).removeElementAt(MAXIMUM_COMBO_BOX_SIZE);
            }
            // add new item at top of list
            comboBox.insertItemAt(text, 0);
            comboBox.setSelectedIndex(0);
        }
        return text;
    }

    /**
     * A linear scan comparing each item's toString with the text exactly, including case. Returns
     * the first matching index, or -1 if there is none.
     */
    private int getItemIndex(JComboBox comboBox, String soughtText) {
        int index = 0;
        int count = comboBox.getItemCount();

        boolean foundAMatch = false;
        while (index < count && !foundAMatch) {
            Object o = comboBox.getItemAt(index);
            if(o != null && o.toString().equals(soughtText)) {
                foundAMatch = true;
            }
            else{
                index++;
           }
        }
        if (foundAMatch) {
            return index;
        }
        return -1;
    }

    /**
     * The status message is set whatever the callback reports. Results that were replaced are then
     * taken out of the list, while failed or unchecked ones stay so they can be tried again. The
     * buttons are then re-evaluated, since fewer results may leave nothing checked.
     */
    private void replace() {
        String replaceWithText = getSelectedValueFromComboBoxAndStoreResult(replaceWith);
        List successfulReplacements = interaction.performReplace(getCheckedItems(), lastSearchedForText, replaceWithText, lastSearchCaseSensitive);
        String statusText = MessageFormat.format(applicationLanguageInfo.getText(REPLACE_COMPLETE),
                new String[]{lastSearchedForText, replaceWithText});
        statusLabel.setText(statusText);
        Iterator iterator = successfulReplacements.iterator();
        while (iterator.hasNext()) {
            Object foundObject = iterator.next();
            removeSearchResult(foundObject);
        }
        enableButtonsAppropriately();
    }

    /**
     * Matches by object identity, not equals, against the objects the callback first reported.
     * After a removal, matchingItem stays non-null and ends the loop, so only the first matching
     * row is removed and the loop never reads past the shrunk list. An object not in the list is
     * ignored.
     */
    private void removeSearchResult(Object foundObject) {
        MyFoundItem matchingItem = null;
        // scan current found elements for one whose object corresponds to passed in param
        for (int index = 0; index < checkBoxList.getModel().getSize() && matchingItem == null; index++) {
            matchingItem = (MyFoundItem) checkBoxList.getElementAt(index);
            if (matchingItem.foundItem == foundObject) {
                checkBoxList.removeElement(index);
            }
            // not a match, keep looking
            else {
                matchingItem = null;
            }
        }
    }

    /**
     * Converts the checked list rows back to the callback's own objects, keeping the list order,
     * for performReplace.
     */
    private List getCheckedItems() {
        List list = new LinkedList();
        Iterator iterator = checkBoxList.getCheckedItems(true).iterator();
        while (iterator.hasNext()) {
            MyFoundItem myFoundItem = (MyFoundItem) iterator.next();
            list.add(myFoundItem.foundItem);
        }
        return list;
    }

    /**
     * Saves options before hiding, so the history and geometry written are the ones on screen. The
     * dialog is only hidden, so a later show reuses the same widgets without rebuilding them.
     */
    public void close() {
        saveUserOptions();
        dialog.setVisible(false);
        interaction.closed();
    }

    /**
     * Called by the callback during performSearch. Each hit is added as a checked row at the end
     * of the list and enabled. With selectAfterAdding, selecting the new last row fires the
     * selection listener, which calls resultsSelected for it.
     */
    public void foundAMatch(Object foundItem, String text, boolean selectAfterAdding) {
        checkBoxList.addElement(new MyFoundItem(foundItem, text), true);
        checkBoxList.enableElement(checkBoxList.getModel().getSize() - 1, true);
        if (selectAfterAdding) {
            // result of search, go ahead and select it
            int lastIndex = checkBoxList.getModel().getSize() - 1;
            checkBoxList.setSelectedIndex(lastIndex);
        }
    }

    /**
     * The check-status listener then updates the replace buttons.
     */
    private void checkAll() {
        checkBoxList.checkAllItems(true);
    }

    private void uncheckAll() {
        checkBoxList.checkAllItems(false);
    }

    /**
     * A combo box whose addKeyListener and removeKeyListener act on the editor's text field
     * instead of the combo itself. The null check covers calls made while the JComboBox superclass
     * constructor runs, before the instance initializer assigns m_Editor; such early listeners are
     * not forwarded.
     */
    public class EditableComboBox extends JComboBox {
        private EditableComboBoxEditor m_Editor;

        {
            m_Editor = new EditableComboBoxEditor();
        }

        public EditableComboBox() {
            setEditable(true);
            setEditor(m_Editor);
        }

        public void addKeyListener(KeyListener keyListener) {
            if (m_Editor != null) {
                m_Editor.addKeyListener(keyListener);
            }
        }

        public void removeKeyListener(KeyListener keyListener) {
            if (m_Editor != null) {
                m_Editor.removeKeyListener(keyListener);
            }
        }

        /**
         * editor is BasicComboBoxEditor's protected text field, so listeners registered here see
         * the keys typed into the box.
         */
        private class EditableComboBoxEditor extends BasicComboBoxEditor {
            public void addKeyListener(KeyListener keyListener) {
                editor.addKeyListener(keyListener);
            }

            public void removeKeyListener(KeyListener keyListener) {
                editor.removeKeyListener(keyListener);
            }
        }
    }

    /**
     * The host's side of the dialog. performSearch must report hits through foundAMatch and then
     * call searchComplete. performReplace gets the objects behind the checked rows and returns the
     * ones it changed, which are then removed from the list by identity.
     */
    public interface FindReplaceDialogInteraction {
        // search for the text, reporting matches back through foundAMatch
        void performSearch(String searchText, boolean isCaseSensitive);

        // perform the replacement on the passed in found objects
        List performReplace(List foundObjectsToModify, String searchText, String replaceText,
                            boolean isCaseSensitive); // returns list of sucessfully "replaced" items

        // take appropriate action in the UI to notify user of the fact that this thing was selected
        // namely, navigate to it and highlight as appropriate
        void resultsSelected(Object selectedItem);

        // called when the dialog is closed
        void closed();
    }

    /**
     * Runs once, while the dialog is built. Saved geometry is used only when all four values are
     * stored and none of them is -1. Otherwise the dialog gets 500 by 400 centered on its parent,
     * which also happens if a saved x or y is exactly -1.
     */
    private void restoreUserOptions() {
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        restoreComboBoxOption(prefs, findWhat, "find-what");
        if (allowReplace) {
            restoreComboBoxOption(prefs, replaceWith, "replace-with");
        }
        caseSensitiveCheckBox.setSelected(prefs.getBoolean("case-sensitive", false));

        int x = prefs.getInt("find-replace window x", -1);
        int y = prefs.getInt("find-replace window y", -1);
        int width = prefs.getInt("find-replace window width", -1);
        int height = prefs.getInt("find-replace window height", -1);

        if (x != -1 && y != -1 && width != -1 && height != -1) {
            dialog.setLocation(x, y);
            dialog.setSize(width, height);
        } else {
            dialog.setSize(500, 400);
            dialog.setLocationRelativeTo(dialog.getParent());
        }
    }

    /**
     * Reads "<name>-size", then "<name>-0" up to "<name>-(size-1)", and appends them in order. For
     * example, find-what-size 2 loads find-what-0 and find-what-1. A missing entry is skipped
     * instead of ending the loop.
     */
    private void restoreComboBoxOption(Preferences prefs, JComboBox comboBox, String preferencesName) {


        int size = prefs.getInt(preferencesName + "-size", 0);

        for (int index = 0; index < size; index++) {
            String value = prefs.get(preferencesName + "-" + index, null);

            if (value != null) {
                comboBox.addItem(value);
            }
        }
    }

    /**
     * The node comes from the class's package, the same one restoreUserOptions reads, so the keys
     * here must match those read there.
     */
    private void saveUserOptions() {
        Preferences prefs = Preferences.userNodeForPackage(getClass());
        saveComboBoxOption(prefs, findWhat, "find-what");
        if (allowReplace) {
            saveComboBoxOption(prefs, replaceWith, "replace-with");
        }

        prefs.putBoolean("case-sensitive", caseSensitiveCheckBox.isSelected());

        Point p = dialog.getLocation();
        Dimension size = dialog.getSize();

        prefs.putInt("find-replace window x", p.x);
        prefs.putInt("find-replace window y", p.y);
        prefs.putInt("find-replace window width", size.width);
        prefs.putInt("find-replace window height", size.height);
    }

    /**
     * The size key bounds what restore reads back. Entries left from an earlier, longer history
     * keep their keys but are ignored after a shorter save.
     */
    private void saveComboBoxOption(Preferences prefs, JComboBox comboBox, String preferencesName) {
        int size = comboBox.getItemCount();
        prefs.putInt(preferencesName + "-size", size);

        for (int index = 0; index < size; index++) {
            Object value = comboBox.getItemAt(index);
            if (value != null) {
                prefs.put(preferencesName + "-" + index, value.toString());
            }
        }
    }

    /**
     * Stacks the label above the component. Capping the component's height at 25 stops BoxLayout
     * from stretching the combo box vertically. Left alignment on all three parts keeps the label
     * and field flush in the vertical stacks.
     */
    private JPanel getComponentWithHeaderPanel(JComponent component, JLabel header) {
        JPanel panel = new JPanel();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(header);
        panel.add(component);
        component.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
        component.setAlignmentX(Component.LEFT_ALIGNMENT);
        header.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        return panel;
    }

    /**
     * Sets the text and font of every widget and the dialog title from the given language, and
     * keeps it for later status messages. Every widget it touches is created in setupUI, which is
     * why setupUI calls it last.
     */
    public void languageInfoChanged(LanguageInfo languageInfo) {
        applicationLanguageInfo = languageInfo;

        // apply to all font elements
        checkBoxList.setFont(languageInfo.getFont());
        findWhat.setFont(languageInfo.getFont());
        caseSensitiveCheckBox.setText(applicationLanguageInfo.getText(CASE_SENSITIVE));
        caseSensitiveCheckBox.setFont(languageInfo.getFont());
        closeButton.setText(applicationLanguageInfo.getText(CLOSE));
        closeButton.setFont(languageInfo.getFont());
        findButton.setText(applicationLanguageInfo.getText(FIND_BUTTON));
        findButton.setFont(languageInfo.getFont());
        foundItemsLabel.setText(applicationLanguageInfo.getText(FOUND_ITEMS));
        foundItemsLabel.setFont(languageInfo.getFont());
        findWhatHeaderLabel.setText(applicationLanguageInfo.getText(FIND_WHAT));
        findWhatHeaderLabel.setFont(languageInfo.getFont());
        statusLabel.setFont(languageInfo.getFont());

        if (allowReplace) { // only do things for the replace button if it is displayed
            replaceWith.setFont(languageInfo.getFont());
            replaceButton.setText(applicationLanguageInfo.getText(REPLACE_BUTTON));
            replaceButton.setFont(languageInfo.getFont());
            replaceWithHeaderLabel.setText(applicationLanguageInfo.getText(REPLACE_WITH));
            replaceWithHeaderLabel.setFont(languageInfo.getFont());
            checkAllButton.setText(applicationLanguageInfo.getText(CHECK_ALL));
            checkAllButton.setFont(languageInfo.getFont());
            uncheckAllButton.setText(applicationLanguageInfo.getText(UNCHECK_ALL));
            uncheckAllButton.setFont(languageInfo.getFont());
            dialog.setTitle(languageInfo.getText(FIND_REPLACE_TITLE));
        } else {
            dialog.setTitle(languageInfo.getText(FIND_ONLY_TITLE));
        }
        // Rebuilds the status text in the new language from the stored search state and the
        // current result count.
        searchComplete(); // update the status bar
    }

    /**
     * The number of rows now in the result list, which drops as replaced results are removed.
     */
    public int getFoundItemCount() {
        return checkBoxList.getModel().getSize();
    }

    /**
     * The dialog's bounds as reported by getBounds, taken from the built dialog.
     */
    public Rectangle getScreenBounds() {
        return dialog.getBounds();
    }

}
