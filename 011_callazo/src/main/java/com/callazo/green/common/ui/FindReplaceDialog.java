/*
 * Runs a modeless find dialog, with optional replace, and hands the actual searching and replacing
 * to the FindReplaceDialogInteraction passed to show. A search disables Find and Replace, moves
 * the query to the top of the combo-box history, saves options to Preferences and calls
 * performSearch. Hits are added through foundAMatch, and the run ends with searchComplete;
 * hasCanceled reports whether Close or Escape was pressed during the run. The isCurrentlySearching
 * flag is shared by these steps: while it is set, a second search or replace is ignored and
 * closing becomes cancelling. Replace passes the checked hits to performReplace and removes from
 * the list each object it reports as replaced, and languageInfoChanged reapplies all labels, fonts
 * and the title from a LanguageInfo.
 */
package com.callazo.green.common.ui;

import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicComboBoxEditor;

public class FindReplaceDialog<FoundObject> implements InternationalizationObserver {
	private static final String FIND_REPLACE_TITLE = "find-replace-title";
	private static final String FIND_ONLY_TITLE = "find-only-title";
	private static final String CASE_SENSITIVE = "find-replace-case-sensitive";
	private static final String SEARCH_ENTIRE_TEXT = "find-replace-match-entire-text";
	private static final String FIND_WHAT = "find-replace-what";
	private static final String REPLACE_WITH = "find-replace-with";
	private static final String FOUND_ITEMS = "find-replace-found-items";
	private static final String CHECK_ALL = "find-replace-check-all";
	private static final String UNCHECK_ALL = "find-replace-uncheck-all";
	private static final String CLOSE = "general-close";
	private static final String FIND_BUTTON = "find-replace-find-button";
	private static final String REPLACE_BUTTON = "find-replace-replace-button";
	private static final String FOUND_NO_ITEMS = "find-replace-search-complete-found-no-items";
	private static final String FOUND_ONE_ITEM = "find-replace-search-complete-found-one-item";
	private static final String FOUND_MANY_ITEMS = "find-replace-search-complete-found-many-items";
	private static final String REPLACE_COMPLETE = "find-replace-replace-complete";

	/**
	 * Built once, on the first call to show, and reused by later calls; most other component
	 * fields stay null until then.
	 */
	private JDialog dialog;
	private Window parent;
	private FindReplaceDialogInteraction interaction;
	/**
	 * Decides whether the replace field, the Replace button and the check-all row are built at
	 * all, so code that touches them is guarded by this flag.
	 */
	private boolean allowReplace;
	private boolean allowHelp;
	private LanguageInfo applicationLanguageInfo;
	/**
	 * Its package selects the Preferences node, and its simple name prefixes every key, so dialogs
	 * given different classes keep separate history and geometry.
	 */
	@SuppressWarnings("unchecked")
	private Class preferencesClass;
	/**
	 * Each entry wraps a found object, and checkboxes are shown when allowReplace is set.
	 */
	private JCheckBoxList2<MyFoundItem> checkBoxList;
	private JComboBox findWhat;
	private JComboBox replaceWith;
	private JCheckBox caseSensitiveCheckBox;
	private JCheckBox matchEntireTextCheckBox;
	private JLabel foundItemsLabel;
	private JButton closeButton;
	private JButton findButton;
	private JLabel findWhatHeaderLabel;
	private JLabel replaceWithHeaderLabel;
	private JButton helpButton;
	private JLabel statusLabel;
	private JButton checkAllButton;
	private JButton uncheckAllButton;
	private JButton replaceButton;
	/**
	 * Read once while the options panel is built, so it must be set before the first show to
	 * appear.
	 */
	private JPanel extraFindPanel = null;
	/**
	 * Null means nothing has been searched since the last reset, and updateStatusText then shows a
	 * blank status. When the search is case-insensitive this holds the lowercased query, and
	 * replace reuses it.
	 */
	private String lastSearchedForText = null;

	private boolean isSearchCaseSensitive = false;
	private boolean matchEntireText = false;
	private boolean isMatchEntireTextOptionAvailable = false;
	private boolean isCancelOptionAvailable = false;
	/**
	 * Set by search and replace and cleared by searchComplete or at the end of replace; while set,
	 * search and replace return at once and closeOrCancel only flags a cancel.
	 */
	private boolean isCurrentlySearching = false;
	/**
	 * Cleared at the start of each search or replace and set by closeOrCancel during one, so it
	 * describes only the current run.
	 */
	private boolean hasCanceled = false;

	/**
	 * Compared with ">" before an insert, so a history list of 21 entries drops the one at index
	 * 20 and stays at 21 after the new text goes in.
	 */
	private static final int MAXIMUM_COMBO_BOX_SIZE = 20;


	/**
	 * Callback contract. performReplace returns the objects that were replaced, and the dialog
	 * removes exactly those from its list by identity.
	 */
	public interface FindReplaceDialogInteraction <FoundObject> {
		public void performSearch(String searchText, boolean caseSensitive, boolean matchEntireText);
		public List performReplace(List<FoundObject> selectedFoundItems, String searchedForText, String replaceWithText, boolean caseSensitive);
		public void resultsSelected(FoundObject foundObject);
		public void resultsDoubleClicked(FoundObject foundObject);
		public void closed();
		public void displayHelp(Window parent);
	}

	/**
	 * Pairs a caller's found object with the text shown for it; toString supplies that text to the
	 * list.
	 */
	private class MyFoundItem {
		private FoundObject foundObject;
		private String text;

		public MyFoundItem(FoundObject foundObject, String text) {
			this.foundObject = foundObject;
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * Only stores the options; no components exist until show calls setupUI, so the methods that
	 * touch components depend on show having run.
	 */
	@SuppressWarnings("unchecked")
	public FindReplaceDialog(Window parent, boolean isMatchEntireTextOptionAvailable, boolean allowReplace, boolean allowHelp, boolean isCancelOptionAvailable, LanguageInfo applicationLanguageInfo, Class preferencesClass) {
		this.parent = parent;
		this.isMatchEntireTextOptionAvailable = isMatchEntireTextOptionAvailable;
		this.allowReplace = allowReplace;
		this.allowHelp = allowHelp;
		this.isCancelOptionAvailable = isCancelOptionAvailable;
		this.applicationLanguageInfo = applicationLanguageInfo;
		this.preferencesClass = preferencesClass;
	}

	public void setExtraFindPanel(JPanel extraFindPanel) {
		this.extraFindPanel = extraFindPanel;
	}

	/**
	 * Builds the UI on the first call, clears results left from a previous session, then focuses
	 * the query with its text selected so typing overwrites it.
	 */
	public void show(FindReplaceDialogInteraction interaction) {
		this.interaction = interaction;
		setupUI();
		reset();
		dialog.setVisible(true);
		findWhat.getEditor().selectAll();
		findWhat.requestFocus();
	}

	/**
	 * The early return makes setup run once per dialog object. Components are created before
	 * restoreUserOptions and languageInfoChanged because both write to those fields.
	 */
	private void setupUI() {
		if (dialog != null) {
			return;
		}

		JPanel outterPanel = new JPanel(new BorderLayout());
		JPanel mainPanel = new JPanel(new BorderLayout());

		dialog = new JDialog(parent, "Need a title!", Dialog.ModalityType.MODELESS);
		dialog.getContentPane().add(outterPanel);
		mainPanel.add(getCenterPanel(), BorderLayout.CENTER);
		mainPanel.add(getButtonPanel(), BorderLayout.EAST);
		outterPanel.add(mainPanel, BorderLayout.CENTER);
		outterPanel.add(getStatusBarPanel(), BorderLayout.SOUTH);
		mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 2, 10));

		// Setup default button (responds to <enter> key)
		dialog.getRootPane().setDefaultButton(findButton);

		// Setup window adapter...handle close events and ESC key
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		// With DO_NOTHING_ON_CLOSE, the window's close box goes through closeOrCancel, so during a
		// search it cancels instead of hiding the dialog.
		dialog.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				closeOrCancel();
			}
		});
		// Escape behaves like the close box and the Close button, wherever focus is inside the
		// dialog.
		dialog.getRootPane().registerKeyboardAction(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent actionEvent) {
				closeOrCancel();
			}}
		, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

		// Restoring here also sizes and places the dialog before it is first made visible.
		restoreUserOptions();
		languageInfoChanged(applicationLanguageInfo);
	}

	/**
	 * The replace row is added to the south only when replace is allowed.
	 */
	private JPanel getCenterPanel() {
		JPanel panel = new JPanel (new BorderLayout());
		panel.add(getOptionsPanel(), BorderLayout.NORTH);
		panel.add(getFoundListPanel(), BorderLayout.CENTER);
		if (allowReplace) {
			panel.add(getReplacePanel(), BorderLayout.SOUTH);
		}
		return panel;
	}

	/**
	 * The maximum size caps the bar at 24 pixels high while letting it stretch across.
	 */
	private JPanel getStatusBarPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		statusLabel = new JLabel(" ");
		panel.add(Box.createRigidArea(new Dimension(5, 0)));
		panel.add(statusLabel);
		panel.add(Box.createRigidArea(new Dimension(5, 0)));
		panel.add(Box.createHorizontalGlue());
		panel.setBorder(BorderFactory.createLoweredBevelBorder());
		panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 24));
		return panel;
	}

	/**
	 * The match-entire-text checkbox is always created but placed only when the option is
	 * available; any extra panel sits below the checkboxes.
	 */
	private JPanel getOptionsPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

		findWhat = new JComboBox();
		findWhat.setEditable(true);
		caseSensitiveCheckBox = new JCheckBox();
		matchEntireTextCheckBox = new JCheckBox();
		findWhatHeaderLabel = new JLabel();

		panel.add(getComponentWithHeaderPanel(findWhat, findWhatHeaderLabel));
		panel.add(Box.createVerticalStrut(5));
		JPanel leftAlignmentPanel = new JPanel();
		leftAlignmentPanel.setLayout(new BoxLayout(leftAlignmentPanel, BoxLayout.X_AXIS));
		leftAlignmentPanel.add(caseSensitiveCheckBox);
		if (isMatchEntireTextOptionAvailable) {
			leftAlignmentPanel.add(Box.createHorizontalStrut(10));
			leftAlignmentPanel.add(matchEntireTextCheckBox);
		}
		leftAlignmentPanel.add(Box.createHorizontalGlue());

		panel.add(leftAlignmentPanel);
		if (extraFindPanel != null) {
			panel.add(extraFindPanel);
		}
		panel.add(Box.createVerticalStrut(10));

		// Add "enter" listener for searching
		findWhat.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					search();
				}
			}});

		return panel;
	}

	/**
	 * Enter in the replace field runs replace, just as Enter in the query field runs search.
	 */
	private JPanel getReplacePanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		replaceWith = new JComboBox();
		replaceWith.setEditable(true);
		replaceWithHeaderLabel = new JLabel();
		panel.add(Box.createVerticalStrut(10));
		panel.add(getComponentWithHeaderPanel(replaceWith, replaceWithHeaderLabel));
		panel.add(Box.createVerticalStrut(10));

		// Add "enter" listener for replacing
		replaceWith.getEditor().getEditorComponent().addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					replace();
				}
			}});

		return panel;
	}

	/**
	 * Single selection keeps resultsSelected to one object at a time. The selection listener waits
	 * until adjusting ends, so a drag reports one final selection.
	 */
	private JPanel getFoundListPanel() {
		JPanel panel = new JPanel(new BorderLayout());
		checkBoxList = new JCheckBoxList2<MyFoundItem>(allowReplace);
		JScrollPane scroll = new JScrollPane(checkBoxList);
		foundItemsLabel = new JLabel();
		panel.add(foundItemsLabel, BorderLayout.NORTH);
		panel.add(scroll, BorderLayout.CENTER);
		if (allowReplace) {
			panel.add(getCheckAllPanel(), BorderLayout.SOUTH);
		}

		// Show stuff in window when selected or double clicked
		checkBoxList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Only selection changes that have finished adjusting reach the interaction.
		checkBoxList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting()) {
					selectItemFromListInView();
				}
			}});

		// locationToIndex returns -1 for an empty list, and that case is ignored before the item
		// is looked up.
		checkBoxList.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					int index = checkBoxList.locationToIndex(e.getPoint());
					if (index == -1) {
						return;
					}
					FindReplaceDialog<FoundObject>.MyFoundItem foundItem = checkBoxList.getElementAt(index);
					interaction.resultsDoubleClicked(foundItem.foundObject);
				}
			}
		});

		// Checking or unchecking a hit changes whether Replace can be used, so the buttons are
		// re-evaluated each time.
		checkBoxList.addCheckedStatusChangedListener(new JCheckBoxList2.CheckedStatusChangeListener() {
			public void checkedStatusChanged(int indexOfItem) {
				enableButtonsAppropriately();
			}
		});

		return panel;
	}

	/**
	 * The small side margins keep the two buttons compact under the list.
	 */
	private JPanel getCheckAllPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		checkAllButton = new JButton(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				checkAll();
			}}
		);
		uncheckAllButton = new JButton(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				uncheckAll();
			}}
		);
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
	 * A null selection, for example after the list is cleared, is dropped in selectItem.
	 */
	private void selectItemFromListInView() {
		FindReplaceDialog<FoundObject>.MyFoundItem foundItem = checkBoxList.getSelectedValue();
		selectItem(foundItem);
	}

	private void selectItem(FindReplaceDialog<FoundObject>.MyFoundItem foundItem) {
		if (foundItem == null) {
			return;
		}
		interaction.resultsSelected(foundItem.foundObject);
	}

	/**
	 * Every button is created, but Replace and Help are added only when their options are on. The
	 * field references stay non-null either way.
	 */
	private JPanel getButtonPanel() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		closeButton = new JButton(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {closeOrCancel();}});
		findButton = new JButton(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {search();}});
		helpButton = new JButton(new AbstractAction("Help") {
			@Override
			public void actionPerformed(ActionEvent e) {
				displayHelp();
			}});
		replaceButton = new JButton(new AbstractAction() {
			public void actionPerformed(ActionEvent e) {replace();}});

		panel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
		panel.add(findButton);
		panel.add(Box.createVerticalStrut(10));
		if (allowReplace) {
			panel.add(replaceButton);
			panel.add(Box.createVerticalStrut(10));
		}
		panel.add(closeButton);
		if (allowHelp) {
			panel.add(Box.createVerticalStrut(10));
			panel.add(helpButton);
		}
		panel.add(Box.createVerticalGlue());
		return panel;
	}

	/**
	 * Leaves the history, options and geometry alone and clears only the results, the status and
	 * the replace controls.
	 */
	private void reset() {
		lastSearchedForText = null;
		checkBoxList.clear();
		updateStatusText();
		if (allowReplace) {
			replaceButton.setEnabled(false);
			replaceWith.setEditable(false);
			replaceWith.setEnabled(false);
			checkAllButton.setEnabled(false);
			uncheckAllButton.setEnabled(false);
		}
	}

	/**
	 * Steps run in order: lock out re-entry, take the query into history, save options, clear old
	 * hits, then call performSearch.
	 */
	private void search() {
		if (isCurrentlySearching) return;

		isCurrentlySearching = true;
		hasCanceled = false;
		findButton.setEnabled(false);
		replaceButton.setEnabled(false);
		// A null combo selection gives "", so the search still runs, with an empty query.
		lastSearchedForText = getSelectedValueFromComboBoxAndStoreResult(findWhat);
		saveUserOptions();
		checkBoxList.clear();

		if (isCancelOptionAvailable) {
			closeButton.setText(applicationLanguageInfo.getText("cancelButtonText"));
		}
		
		// The case option is captured now, and replace later uses it instead of reading the
		// checkbox again.
		isSearchCaseSensitive = caseSensitiveCheckBox.isSelected();
		if (!isSearchCaseSensitive) {
			// force search to be case insensitive (easier to write code!)
			lastSearchedForText = lastSearchedForText.toLowerCase();
		}
		if (matchEntireTextCheckBox != null){
			matchEntireText = matchEntireTextCheckBox.isSelected();
		}else{
			matchEntireText = false;
			
		}
		// Hits are expected through foundAMatch. The dialog stays locked until searchComplete is
		// called.
		interaction.performSearch(lastSearchedForText, isSearchCaseSensitive, matchEntireText);
	}

	/**
	 * Does nothing unless a search or replace is in progress. Otherwise it restores the Close
	 * label, re-enables Close and Find, refreshes the replace buttons and the status, and then
	 * clears the flag.
	 */
	public void searchComplete() {
		if (!isCurrentlySearching) return;
		findButton.setEnabled(true);
		closeButton.setText(applicationLanguageInfo.getText(CLOSE));
		closeButton.setEnabled(true);
		enableButtonsAppropriately();
		updateStatusText();
		isCurrentlySearching = false;
	}

	/**
	 * A single space rather than an empty string keeps the label holding a line of text.
	 */
	private void updateStatusText() {
		if (lastSearchedForText == null) {
			statusLabel.setText(" ");
		}
		else {
			String statusTextPattern = null;
			Object arguments[] = null;
			int size = checkBoxList.getModel().getSize();
			// The message key depends on the hit count. For example, 3 hits for "foo" use
			// FOUND_MANY_ITEMS with arguments "foo" and 3, while 0 or 1 hits pass only the query.
			switch (size) {
			case 0:
				statusTextPattern = FOUND_NO_ITEMS;
				arguments = new Object[]{lastSearchedForText};
				break;
			// A single hit is selected and reported through resultsSelected right away, so the
			// caller can show it without a click.
			case 1:
				statusTextPattern = FOUND_ONE_ITEM;
				arguments = new Object[]{lastSearchedForText};
				checkBoxList.setSelectedIndex(0);
				selectItem(checkBoxList.getElementAt(0));
				break;
			default:
				statusTextPattern = FOUND_MANY_ITEMS;
				arguments = new Object[]{lastSearchedForText, new Integer(size)};
				break;
			}

			String formattedStatusText = MessageFormat.format(applicationLanguageInfo.getText(statusTextPattern), arguments);
			statusLabel.setText(formattedStatusText);
		}
	}

	/**
	 * Replace and its field need at least one hit plus a nonzero checked count, and check-all and
	 * uncheck-all need at least one enabled item.
	 */
	private void enableButtonsAppropriately() {
		if (!allowReplace) return;

		boolean foundThings = checkBoxList.getModel().getSize() > 0;
		boolean selectedThings = checkBoxList.getCheckedItemCount(true, true) > 0;
		boolean enabledThings = checkBoxList.getItemCount(true) > 0;

		replaceButton.setEnabled(foundThings && selectedThings);
		replaceWith.setEditable(foundThings && selectedThings);
		replaceWith.setEnabled(foundThings && selectedThings);
		checkAllButton.setEnabled(foundThings && enabledThings);
		uncheckAllButton.setEnabled(foundThings && enabledThings);
	}

	// ensures that the item that was just used is inserted as the first item in the combo box, if not already there
	@SuppressWarnings("unchecked")
	private String getSelectedValueFromComboBoxAndStoreResult(JComboBox comboBox) {
		// Keeps a most-recently-used history. With items a, b, c and c chosen, c is removed from
		// index 2 and reinserted at 0, giving c, a, b; text already at index 0 leaves the list
		// untouched.
		Object o = comboBox.getSelectedItem();
		if (o == null) {
			return "";
		}
		String text = o.toString();

		// The match compares toString values, so an item equal in text to the query counts as
		// already present.
		int index = getItemIndex(comboBox, text);
		if (index != 0) {
			if (index != -1) {
				((DefaultComboBoxModel) comboBox.getModel()).removeElementAt(index);
			}
			else if (comboBox.getItemCount() > MAXIMUM_COMBO_BOX_SIZE) {
				((DefaultComboBoxModel) comboBox.getModel()).removeElementAt(MAXIMUM_COMBO_BOX_SIZE);
			}
			// Reselecting index 0 makes the combo show the moved or new entry as its current
			// choice.
			comboBox.insertItemAt(text, 0);
			comboBox.setSelectedIndex(0);
		}

		return text;
	}

	/**
	 * Linear scan that returns the first item whose text equals the sought text, or -1; null items
	 * are skipped.
	 */
	private int getItemIndex(JComboBox comboBox, String soughtText) {
		int index = 0;
		int count = comboBox.getItemCount();
		boolean foundAMatch = false;

		while (index < count && !foundAMatch) {
			Object o = comboBox.getItemAt(index);
			if (o != null && o.toString().equals(soughtText)) {
				foundAMatch = true;
			}
			else {
				index ++;
			}
		}

		if (foundAMatch) {
			return index;
		}

		return -1;
	}

	// Replaces the searched-for text with new text in the checked found items
	private void replace() {
		// Uses the same lock as search. Unlike search, it runs to completion in one call and
		// clears the flag itself at the end.
		if (isCurrentlySearching) return;

		isCurrentlySearching = true;
		hasCanceled = false;
		findButton.setEnabled(false);
		replaceButton.setEnabled(false);
		// The replacement text goes to the top of the replace history, just as a query does in
		// search.
		String replaceWithText = getSelectedValueFromComboBoxAndStoreResult(replaceWith);
		saveUserOptions();

		// Passes the query and case setting from the last search, not the current field contents,
		// so the replacement matches the listed hits.
		List successfulReplacements = interaction.performReplace(getCheckedItems(), lastSearchedForText, replaceWithText, isSearchCaseSensitive);
		String statusText = MessageFormat.format(applicationLanguageInfo.getText(REPLACE_COMPLETE), new String[]{lastSearchedForText, replaceWithText});
		statusLabel.setText(statusText);

		// Each returned object is removed from the list, so the hits left are those not replaced.
		Iterator i = successfulReplacements.iterator();
		while (i.hasNext()) {
			FoundObject foundObject = (FoundObject) i.next();
			removeSearchResult(foundObject);
		}

		enableButtonsAppropriately();
		findButton.setEnabled(true);
		closeButton.setEnabled(true);
		isCurrentlySearching = false;
	}

	/**
	 * Matches by reference (==) rather than equals and removes the first match. The loop then
	 * stops because matchingItem stays non-null.
	 */
	private void removeSearchResult(FoundObject foundObject) {
		MyFoundItem matchingItem = null;
		for (int index = 0; index < checkBoxList.getModel().getSize() && matchingItem == null; index ++) {
			matchingItem = checkBoxList.getElementAt(index);
			if (matchingItem.foundObject == foundObject) {
				checkBoxList.removeElement(index);
			}
			else {
				matchingItem = null;
			}
		}
	}

	/**
	 * Unwraps the checked entries into the caller's own objects, in list order.
	 */
	private List<FoundObject> getCheckedItems() {
		List<FoundObject> list = new ArrayList<FoundObject>();
		Iterator<MyFoundItem> iterator = checkBoxList.getCheckedItems(true).iterator();
		while (iterator.hasNext()) {
			MyFoundItem myFoundItem = iterator.next();
			list.add(myFoundItem.foundObject);
		}
		return list;
	}

	/**
	 * During a search, Close and Escape only set the cancel flag and disable Close, leaving the
	 * caller to stop; otherwise the dialog is hidden and the interaction is told it closed.
	 */
	public void closeOrCancel() {
		if (isCurrentlySearching) {
			hasCanceled = true;
			closeButton.setEnabled(false);
			return;
		}
		dialog.setVisible(false);
		interaction.closed();
	}

	/**
	 * Each hit is appended and enabled; when asked, the new last row is also selected, which goes
	 * through the list's selection listener.
	 */
	public void foundAMatch(FoundObject foundObject, String text, boolean selectAfterAdding) {
		checkBoxList.addElement(new MyFoundItem(foundObject, text), true);
		// The new entry is always the last row, so its index is the size minus one.
		checkBoxList.enableElement(checkBoxList.getModel().getSize() - 1, true);
		if (selectAfterAdding) {
			int lastIndex = checkBoxList.getModel().getSize() - 1;
			checkBoxList.setSelectedIndex(lastIndex);
		}
	}

	private void checkAll() {
		checkBoxList.checkAllItems(true);
	}

	private void uncheckAll() {
		checkBoxList.checkAllItems(false);
	}

	@SuppressWarnings("unchecked")
	public class EditableComboBox extends JComboBox {

		private EditableComboBoxEditor m_Editor = new EditableComboBoxEditor();

		public EditableComboBox()
		{
			setEditable(true);
			setEditor(m_Editor);
		}

		@Override
		public void addKeyListener(KeyListener keyListener) {
			if(m_Editor!=null){
				m_Editor.addKeyListener(keyListener);
			}
		}

		@Override
		public void removeKeyListener(KeyListener keyListener) {
			if(m_Editor!=null){
				m_Editor.removeKeyListener(keyListener);
			}
		}

		@SuppressWarnings("unchecked")
		private class EditableComboBoxEditor extends BasicComboBoxEditor
		{
			public void addKeyListener(KeyListener keyListener){
				editor.addKeyListener(keyListener);
			}
			public void removeKeyListener(KeyListener keyListener){
				editor.removeKeyListener(keyListener);
			}
		}
	}

	/**
	 * Keys have the form prefix plus name, for example "Editor-find-what-size" when the
	 * preferences class is named Editor. Missing booleans default to false.
	 */
	private void restoreUserOptions() {
		Preferences prefs = Preferences.userNodeForPackage(preferencesClass);
		String prefix = preferencesClass.getSimpleName() + "-";
		restoreComboBoxOption(prefs, findWhat, prefix + "find-what");
		if (allowReplace) {
			restoreComboBoxOption(prefs, replaceWith, prefix + "replace-with");
		}
		caseSensitiveCheckBox.setSelected(prefs.getBoolean(prefix + "case-sensitive", false));
		matchEntireTextCheckBox.setSelected(prefs.getBoolean(prefix + "match-entirely", false));
		// Geometry uses -1 as its "not saved" value.
		int x = prefs.getInt(prefix + "find-replace window x", -1);
		int y = prefs.getInt(prefix + "find-replace window y", -1);
		int width = prefs.getInt(prefix + "find-replace window width", -1);;
		int height = prefs.getInt(prefix + "find-replace window height", -1);;

		// If any of the four values is -1, including a real coordinate of -1, the dialog gets 550
		// by 500 centered on its parent instead.
		if (x == -1 || y == -1 || width == -1 || height == -1) {
			dialog.setSize(550, 500);
			dialog.setLocationRelativeTo(dialog.getParent());
		}
		else {
			dialog.setLocation(x, y);
			dialog.setSize(width, height);
		}
	}

	/**
	 * Reads entries 0 to size minus one and skips any missing one. A blank or whitespace-only
	 * saved choice is not applied.
	 */
	@SuppressWarnings("unchecked")
	private void restoreComboBoxOption(Preferences prefs, JComboBox comboBox, String preferencesName) {
		int size = prefs.getInt(preferencesName + "-size", 0);
		for (int index=0; index < size; index ++) {
			String value = prefs.get(preferencesName + "-" + index, null);
			if (value != null) {
				comboBox.addItem(value);
			}
		}
		String currentChoice = prefs.get(preferencesName + "-current-choice", null);
		if (currentChoice != null && !currentChoice.trim().equals("")) {
			comboBox.setSelectedItem(currentChoice);
		}
	}

	/**
	 * Called at the start of each search and replace, so stored history, options and window
	 * geometry reflect the last of these.
	 */
	private void saveUserOptions() {
		Preferences prefs = Preferences.userNodeForPackage(preferencesClass);
		String prefix = preferencesClass.getSimpleName() + "-";
		saveComboBoxOption(prefs, findWhat, prefix + "find-what");
		if (allowReplace) {
			saveComboBoxOption(prefs, replaceWith, prefix + "replace-with");
		}
		prefs.putBoolean(prefix + "case-sensitive", caseSensitiveCheckBox.isSelected());
		prefs.putBoolean(prefix + "match-entirely", matchEntireTextCheckBox.isSelected());
		// Location and size are saved together so that restoreUserOptions can rebuild the window
		// as it was.
		Point p = dialog.getLocation();
		Dimension size = dialog.getSize();
		prefs.putInt(prefix + "find-replace window x", p.x);
		prefs.putInt(prefix + "find-replace window y", p.y);
		prefs.putInt(prefix + "find-replace window width", size.width);
		prefs.putInt(prefix + "find-replace window height", size.height);
	}

	/**
	 * Entries beyond the saved size may remain from an earlier, longer list, but the stored size
	 * keeps them from being read back.
	 */
	@SuppressWarnings("unchecked")
	private void saveComboBoxOption(Preferences prefs, JComboBox comboBox, String preferencesName) {
		int size = comboBox.getItemCount();
		prefs.putInt(preferencesName + "-size", size);
		for (int index=0; index < size; index ++) {
			Object value = comboBox.getItemAt(index);
			if (value != null) {
				prefs.put(preferencesName + "-" + index, value.toString());
			}
		}
		Object currentChoice = comboBox.getSelectedItem();
		if (currentChoice != null) {
			prefs.put(preferencesName + "-current-choice", currentChoice.toString());
		}
	}

	/**
	 * Glue pushes the header label to the left. The 25-pixel maximum height stops BoxLayout from
	 * stretching the field vertically.
	 */
	private JPanel getComponentWithHeaderPanel(JComponent component, JLabel header) {
		JPanel mainPanel = new JPanel();
		JPanel leftAlignmentPanel = new JPanel();
		leftAlignmentPanel.setLayout(new BoxLayout(leftAlignmentPanel, BoxLayout.X_AXIS));
		leftAlignmentPanel.add(header);
		leftAlignmentPanel.add(Box.createHorizontalGlue());
		mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
		mainPanel.add(leftAlignmentPanel);
		mainPanel.add(component);
		// Only the height is capped; the width can still grow with the dialog.
		component.setMaximumSize(new Dimension(Integer.MAX_VALUE, 25));
		return mainPanel;
	}

	/**
	 * Updates text, fonts and mnemonics for every labelled control. The title key depends on
	 * whether replace is allowed.
	 */
	@SuppressWarnings("unchecked")
	public void languageInfoChanged(LanguageInfo languageInfo) {
		applicationLanguageInfo = languageInfo;
		checkBoxList.setFont(languageInfo.getFont());
		findWhat.setFont(languageInfo.getFont());
		caseSensitiveCheckBox.setText(applicationLanguageInfo.getText(CASE_SENSITIVE));
		caseSensitiveCheckBox.setFont(languageInfo.getFont());
		caseSensitiveCheckBox.setMnemonic('c');
		matchEntireTextCheckBox.setText(applicationLanguageInfo.getText(SEARCH_ENTIRE_TEXT));
		matchEntireTextCheckBox.setFont(languageInfo.getFont());
		matchEntireTextCheckBox.setMnemonic('f');
		closeButton.setText(applicationLanguageInfo.getText(CLOSE));
		closeButton.setFont(languageInfo.getFont());
		findButton.setText(applicationLanguageInfo.getText(FIND_BUTTON));
		findButton.setFont(languageInfo.getFont());
		foundItemsLabel.setText(applicationLanguageInfo.getText(FOUND_ITEMS));
		foundItemsLabel.setFont(languageInfo.getFont());
		findWhatHeaderLabel.setText(applicationLanguageInfo.getText(FIND_WHAT));
		findWhatHeaderLabel.setFont(languageInfo.getFont());
		statusLabel.setFont(languageInfo.getFont());
		if (allowReplace) {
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
		}
		else {
			dialog.setTitle(languageInfo.getText(FIND_ONLY_TITLE));
		}
		// Outside a search this returns at once. During one, it restores the localized Close label
		// and ends the searching state.
		searchComplete();
	}

	/**
	 * Counts every listed hit, checked or not.
	 */
	public int getFoundItemCount() {
		return checkBoxList.getModel().getSize();
	}
	public Rectangle getScreenBounds() {
		return dialog.getBounds();
	}

	/**
	 * Lets the caller overwrite the status line, for example with progress; the next
	 * updateStatusText or replace replaces it.
	 */
	public void setStatusText(String status) {
		statusLabel.setText(status);
	}

	// Checks if an external close or cancel was done while searching
	public boolean hasCanceled() {
		// Meant to be polled by the search code during a run, since the dialog only records the
		// request.
		return hasCanceled;
	}

	/**
	 * Passes the dialog as the parent so any help window is placed against it and not the main
	 * window.
	 */
	private void displayHelp() {
		interaction.displayHelp(dialog);
	}
}
