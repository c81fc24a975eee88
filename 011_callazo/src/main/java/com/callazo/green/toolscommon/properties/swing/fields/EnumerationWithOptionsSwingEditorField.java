package com.callazo.green.toolscommon.properties.swing.fields;

import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EnumerationEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EnumerationEditorField.EnumerationChoice;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EnumerationWithOptionsEditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EnumerationWithOptionsEditorField.EnumerationWithOptionsChoice;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EnumerationWithOptionsEditorField.EnumerationWithOptionsEditorFieldUI;
import com.callazo.green.toolscommon.properties.swing.fields.components.BasicEditableFieldPanel;
import com.callazo.green.toolscommon.properties.swing.fields.components.ComboBoxEx;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This is the UI for a combobox that has a JList instead of the normal dropdown menu,
 * with a button to toggle between showing all choices and only the common ones.
 * 
 * @see EnumerationWithOptionsEditorField
 */
public class EnumerationWithOptionsSwingEditorField implements SwingEditorField, EnumerationWithOptionsEditorFieldUI
{
	private ComboBoxEx comboBox;
	private DropDownComponent dropDownComponent;
	private BasicEditableFieldPanel component;
	private EnumerationWithOptionsEditorField enumerationEditorField;
	
	private boolean isEditable;
	private Border noErrorBorder;
	private Border fatalErrorBorder;
	private Border warningErrorBorder;
	private Color noErrorTextColor;
	private Color fatalErrorTextColor;
	private Color warningErrorTextColor;
	
	/**
	 * Constructor
	 * @param header the label on the editor field
	 * @param isEditable whether the text part is editable or not
	 */
	public EnumerationWithOptionsSwingEditorField(String header, boolean isEditable)
	{
		super();
		
		this.isEditable = isEditable;
		 
		dropDownComponent = new DropDownComponent();
		
		comboBox = new ComboBoxEx(dropDownComponent);
		comboBox.setMenuComponent(dropDownComponent);
		
		component = new BasicEditableFieldPanel(header, comboBox.getComponent());
		
		noErrorBorder = comboBox.getBorder();
		fatalErrorTextColor = Color.red;
		warningErrorTextColor = Color.yellow.darker();
		fatalErrorBorder = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(fatalErrorTextColor), BorderFactory.createEmptyBorder(1, 1, 1, 1));
		warningErrorBorder = BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(warningErrorTextColor), BorderFactory.createEmptyBorder(1, 1, 1, 1));
		noErrorTextColor = comboBox.getForeground();
	}
	
	/**
	 * Pushes the list's noted selection to the editor field; runs only when the user clicks a row
	 * or presses Enter, so moving through the list never changes the value. A null selection is
	 * passed on unchanged.
	 */
	private void notifyComboBoxValueChanged()
	{
		EnumerationWithOptionsChoice newValue = dropDownComponent.getSelectedItem();
		enumerationEditorField.setValue(newValue);
	}
	
	/**
	 * Set the <code>EnumerationWithOptionsEditorField</code> for this UI.
	 * @param enumerationEditorField
	 */
	public void setEnumerationWithOptionsEditorField(EnumerationWithOptionsEditorField enumerationEditorField)
	{
		this.enumerationEditorField = enumerationEditorField;
		// The UI registers both as a plain field UI and as an options UI, so it gets updateState
		// and visibleChoicesHaveChanged calls; cleanup removes both registrations.
		this.enumerationEditorField.addEditorFieldUI(this);
		this.enumerationEditorField.addEditorFieldWithOptionsUI(this);
		
		updateState();
	}
	
	public void updateState()
	{
		// This first call has no effect, because the next line always overrides it with the
		// field's enabled state.
		comboBox.setEnabled(isEditable);
		comboBox.setEnabled(enumerationEditorField.isEnabled());
		
		EnumerationChoice value = enumerationEditorField.getCurrentChoice();
        if (value != null) comboBox.setText(value.toString());
        else comboBox.setText("");
        
        // update the combo box, the displayed value, and the valid state
        dropDownComponent.populateChoices();
        // The cast assumes every current choice of this field is an EnumerationWithOptionsChoice;
        // any other type throws ClassCastException here.
        dropDownComponent.setSelectedItem((EnumerationWithOptionsChoice)value);
		checkValidity();
	}
	
	public void visibleChoicesHaveChanged()
	{
		dropDownComponent.populateChoices();
	}

	private void checkValidity()
	{
		EditorFieldError editorFieldError = enumerationEditorField.getError();
		Color foregroundColor = noErrorTextColor;
		String errorMessage = null;
		Border border = noErrorBorder;
		// A missing error and ErrorLevel.None are treated alike; any level other than Fatal is
		// shown in the warning style.
		if ((editorFieldError != null) && (editorFieldError.getErrorLevel() != ErrorLevel.None))
		{
			errorMessage = editorFieldError.getMessage();
			if (editorFieldError.getErrorLevel() == ErrorLevel.Fatal) 
			{
				border = fatalErrorBorder;
				foregroundColor = fatalErrorTextColor;
			}
			else 
			{
				border = warningErrorBorder;
				foregroundColor = warningErrorTextColor;
			}
			
			component.setErrorMessage(errorMessage);
		}
		else
		{
			component.hideErrorMessage();
		}
		
		// Border, tooltip and colour are reset on every call, so clearing an error restores the
		// look saved in the constructor.
		comboBox.setBorder(border);
		comboBox.setToolTipText(errorMessage);
		comboBox.setForeground(foregroundColor);
	}
	
	public JComponent getComponent() 
	{
		return component;
	}
	
	public void cleanup()
	{
		comboBox.dispose();
		enumerationEditorField.removeEditorFieldUI(this);
		enumerationEditorField.removeEditorFieldWithOptionsUI(this);
	}
	
	/**
	 * Popup panel shown by the ComboBoxEx: a scrolling list of choices over a button that toggles
	 * between all and common choices. Typing in the list or moving the mouse only notes a
	 * selection; a mouse press or Enter commits it.
	 */
	public class DropDownComponent extends JPanel implements ComboBoxEx.DropDownInteraction, FocusListener
	{
		private JList list;
		private DefaultListModel model;
		private JButton toggleShowCommonButton;
		
		private EnumerationWithOptionsChoice selectedItem;
		private boolean ignoreSelectionNotification = false;
		
		private boolean needsToBeSized = true;
		private JScrollPane scroll;
		
		private String showAllText = "Show All";
		private String showCommonText = "Show Only Common";
		
		public DropDownComponent()
		{
			super();
			
			setLayout(new BorderLayout());
			
			setupUI();
		}
		
		public void setShowAllText(String showAllText)
		{
			this.showAllText = showAllText;
		}
		
		public void setShowCommonText(String showCommonText)
		{
			this.showCommonText = showCommonText;
		}
		
		private void setupUI()
		{
			add(createListPanel(), BorderLayout.CENTER);
			add(createButtonPanel(), BorderLayout.SOUTH);
			
			setBorder(BorderFactory.createRaisedBevelBorder());
		}
		
		private Component createListPanel()
		{
			model = new DefaultListModel();
			list = new JList(model);
			
			scroll = new JScrollPane(list);
			scroll.getViewport().setPreferredSize(new Dimension(200, 100));
			scroll.getViewport().setSize(200, 100);
			
			list.getSelectionModel().addListSelectionListener(new ListSelectionListener()
				{
					public void valueChanged(ListSelectionEvent e) 
					{
						// ignore adjusting and programmatic selection changes
						if ((e.getValueIsAdjusting()) || (ignoreSelectionNotification == true)) return;
						
						// note the change, but don't notify the editor field yet
						selectedItem = (EnumerationWithOptionsChoice)list.getSelectedValue();
						if (selectedItem != null)
						{
							comboBox.setText(selectedItem.toString());
						}
					}
				});
			list.addMouseListener(new MouseAdapter()
				{
					public void mousePressed(MouseEvent e)
					{
						// made a selection...make sure to note the change
						selectedItem = (EnumerationWithOptionsChoice)list.getSelectedValue();
						if (selectedItem != null)
						{
							comboBox.setText(selectedItem.toString());
						}
						
						// hide the panel
						comboBox.setDropDownVisible(false);
						notifyComboBoxValueChanged();								
					}
				});
			list.addKeyListener(new KeyAdapter()
				{
					public void keyReleased(KeyEvent e)
					{
						// Enter and Escape close the popup; Enter also commits the highlighted
						// row, as a click does.
						if ((e.getKeyCode() == KeyEvent.VK_ENTER) || (e.getKeyCode() == KeyEvent.VK_ESCAPE)) comboBox.setDropDownVisible(false);
						if (e.getKeyCode() == KeyEvent.VK_ENTER) notifyComboBoxValueChanged();
					}
				});
			list.addMouseMotionListener(new MouseMotionListener()
				{
					public void mouseDragged(java.awt.event.MouseEvent e) 
					{
						mouseMoved(e);					
					}
					public void mouseMoved(java.awt.event.MouseEvent e)
					{
						
						int index = list.locationToIndex(e.getPoint());
											
						// The flag must be reset after every call; if it were left true, keyboard
						// selection would stop updating the text.
						ignoreSelectionNotification = true; // make sure we don't get list selection events while we are updating the list selection manually!
						if (index == -1) list.clearSelection();
						else list.setSelectedIndex(index);
						ignoreSelectionNotification = false;
					}
				});
			list.addFocusListener(this);	
			return scroll;
		}
		
		private Component createButtonPanel()
		{
			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
			
			// toggle between show common and show all
			toggleShowCommonButton = new JButton(new AbstractAction("--")
				{
					public void actionPerformed(ActionEvent e)
					{
						// Inverts the current mode; the field then reports the new visible choices
						// through visibleChoicesHaveChanged, which repopulates the list and
						// relabels the button.
						boolean isShowingAll = !enumerationEditorField.isShowingOnlyCommon();
						enumerationEditorField.showOnlyCommon(isShowingAll);
						// Focus goes back to the list so that focusLost does not see focus leave
						// to something outside and close the popup.
						list.requestFocus();
					}
				});
			toggleShowCommonButton.addFocusListener(this);
				
			panel.add(Box.createHorizontalGlue());
			panel.add(toggleShowCommonButton);
			panel.add(Box.createHorizontalGlue());
				
			panel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			return panel;
		}
		
		/**
		 * The button names the mode it switches to, not the current one.
		 */
		private void setButtonText()
		{
			if (enumerationEditorField.isShowingOnlyCommon()) toggleShowCommonButton.setText(showAllText);
			else toggleShowCommonButton.setText(showCommonText);
		}
		
		public EnumerationWithOptionsChoice getSelectedItem()
		{
			return selectedItem;
		}
		
		public void setSelectedItem(EnumerationWithOptionsChoice selectedItem)
		{
			this.selectedItem = selectedItem;
		}
				
		// new data is being displayed
		private void populateChoices()
		{
			// Rebuilt from scratch each time; the current choice is reselected and scrolled into
			// view, and the size is marked for recalculation.
			model.removeAllElements();
			
			// get the list of values
			List<? extends EnumerationChoice> choices = enumerationEditorField.getChoices();
			Iterator<? extends EnumerationChoice> iterator = choices.iterator();
			while (iterator.hasNext())
			{
				EnumerationChoice choice = iterator.next();
				model.addElement(choice);
			}
			list.setSelectedValue(enumerationEditorField.getCurrentChoice(), true);
			
			setButtonText();
			
			needsToBeSized = true;
		}
				
		public void dropDownAboutToBeDisplayed()
		{
			list.setSelectedValue(enumerationEditorField.getCurrentChoice(), true);
			list.requestFocus();
			
			sizeAccordingly();
		}
		
		public void dropDownAboutToBeHidden()
		{
		}
				
		/**
		 * Height in pixels is 16 per row, capped at 10 rows, plus 30 for the button and borders;
		 * e.g. 25 choices give 16*10+30 = 190, and 3 choices give 78. The width matches the combo
		 * box.
		 */
		private void sizeAccordingly()
		{
			int rowHeight = 16; // assumed row height of the JList
			
			int itemCount = model.getSize();
			itemCount = Math.min(itemCount, 10);
			
			int height = (rowHeight * itemCount) + (30);
			
			// width is just the size of the associated widget
			int width = comboBox.getComponent().getSize().width;
			Dimension size = new Dimension(width, height);
			
			setSize(size);
			setPreferredSize(size);
			invalidate();
			revalidate();
		}
		
		public void focusGained(FocusEvent e) 
		{
			return;
		}

		/**
		 * The popup closes only when focus moves to something other than the list, the toggle
		 * button or the combo box itself.
		 */
		public void focusLost(FocusEvent e)
		{
			
			// if the component that is taking focus is one of ours, ok
			Component oppositeComponent = e.getOppositeComponent();
			if (oppositeComponent == toggleShowCommonButton) return;
			else if (oppositeComponent == list) return;
			
			// or if our list is still the focus Owner, that is ok
			if (list.hasFocus()) return;
			
			// or if toggle button has focus, that's ok
			if (toggleShowCommonButton.hasFocus()) return;
			
			// or if our ComboBoxEx is involved, that is ok
			if (comboBox.isInFocusEvent(e)) return;
			
			// otherwise, if we lost focus, go away
			comboBox.setDropDownVisible(false);
		}
	
		public void setFont(Font font)
		{
			super.setFont(font);
			// Skipped while JPanel's constructor runs, because the list and button are not yet
			// created at that point.
			if (list != null)
			{
				list.setFont(font);
				toggleShowCommonButton.setFont(font);
			}
		}

	}
	
	/**
	 * Update the text on the button that swaps between showing all values, and only commonly used values.
	 * @param showAllText - the text to show to allow swapping to the all choice list
	 */
	public void setShowAllText(String showAllText)
	{
		dropDownComponent.setShowAllText(showAllText);
	}

	public void setShowCommonText(String showCommonText)
	{
		dropDownComponent.setShowCommonText(showCommonText);
	}
	
	public EnumerationEditorField getEditorField()
	{
		return enumerationEditorField;
	}
	
	public void setFont(Font font)
	{
		component.setFont(font);
		comboBox.setFont(font);
	}

	public void requestFocus()
	{
		comboBox.requestFocus();
	}
}
