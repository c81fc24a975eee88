/*
 * Shows the options of an OptionsEditorField as a scrolling list of check boxes, with optional
 * "check all" and "uncheck all" buttons on a chosen side. Clicking a box writes its state straight
 * to that Option object. setOptionsEditorField binds the model, fills the list, and applies the
 * enabled and error state; it must be called before updateState, cleanup or getEditorField are of
 * use. updateState repeats the state refresh on the Swing event thread, without refilling the
 * list.
 */
package com.callazo.green.toolscommon.properties.swing.fields;

import com.callazo.green.common.FileHelper;
import com.callazo.green.common.ui.JCheckBoxList2;
import com.callazo.green.toolscommon.properties.foundation.EditorFieldError;
import com.callazo.green.toolscommon.properties.foundation.ErrorLevel;
import com.callazo.green.toolscommon.properties.foundation.fields.common.EditorField;
import com.callazo.green.toolscommon.properties.foundation.fields.common.OptionsEditorField;
import com.callazo.green.toolscommon.properties.swing.fields.components.BorderLayoutEditableFieldPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class OptionsSwingEditorField implements SwingEditorField
{
	private JPanel mainPanel = new JPanel(new BorderLayout());
	private BorderLayoutEditableFieldPanel component;
	private JCheckBoxList2 checkBoxList;
	private OptionsEditorField optionsEditorField;
	/**
	 * Passed to the list when checking or unchecking everything, to limit that action to enabled
	 * items as the constructor chose.
	 */
	private boolean selectAllChecksEnabledItemsOnly;
	
	/**
	 * Where the check-all buttons go around the list; None adds no buttons.
	 */
	public enum SelectAllOptions
	{
		None,
		North,
		South,
		East,
		West
	}
	
	public OptionsSwingEditorField(SelectAllOptions selectAllOptions)
	{
		this(null, (Character) null, selectAllOptions, false);
	}
	
	public OptionsSwingEditorField(SelectAllOptions selectAllOptions, boolean selectAllChecksEnabledItemsOnly)
	{
		this(null, null, selectAllOptions, selectAllChecksEnabledItemsOnly);
	}
	
	public OptionsSwingEditorField(String header, Character mnemonic, SelectAllOptions selectAllOptions, boolean selectAllChecksEnabledItemsOnly)
	{
		this.selectAllChecksEnabledItemsOnly = selectAllChecksEnabledItemsOnly;
		
		setupUI(header, mnemonic, selectAllOptions);
	}
	
	private void setupUI(String headerText, Character mnemonic, SelectAllOptions selectAllOptions)
	{
		checkBoxList = new JCheckBoxList2();
		JScrollPane scroll = new JScrollPane(checkBoxList);
		mainPanel.add(scroll, BorderLayout.CENTER);

		checkBoxList.addCheckedStatusChangedListener(new JCheckBoxList2.CheckedStatusChangeListener()
		{
			public void checkedStatusChanged(int indexOfItem)
			{
				// The cast holds because populateList adds only Option objects to the list.
				OptionsEditorField.Option option = (OptionsEditorField.Option) checkBoxList.getElementAt(indexOfItem);
				option.setSelected(checkBoxList.isChecked(indexOfItem));
			}
		});
		
		setupSelectAllOptions(mainPanel, selectAllOptions);
		
		component = new BorderLayoutEditableFieldPanel(headerText, mnemonic, mainPanel);
	}
	
	private void setupSelectAllOptions(JPanel parentPanel, SelectAllOptions selectAllOptions)
	{
		// Returns before any button is built, so None never reaches getBorderLayoutCoordinate,
		// which would throw for it.
		if (selectAllOptions == SelectAllOptions.None)
		{
			return;
		}
				
		// The buttons have no text, only an icon and a tooltip. If the icon resource cannot be
		// loaded, the icon is null and the button shows nothing.
		JButton selectAllButton = new JButton(new AbstractAction(null, getIconResource("/resources/general/check-all.png"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				checkAllItems(true);				
			}
		});
		
		JButton deselectAllButton = new JButton(new AbstractAction(null, getIconResource("/resources/general/uncheck-all.png"))
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				checkAllItems(false);
			}
		});
			
		selectAllButton.setMargin(new Insets(0, 0, 0, 0));
		deselectAllButton.setMargin(new Insets(0, 0, 0, 0));
		selectAllButton.setToolTipText("Check All");
		deselectAllButton.setToolTipText("Uncheck All");		
		
		JPanel panel = new JPanel();
		
		Component separator;
		Component glue;
		
		// North and South lay the buttons out in a row, and East and West in a column. A 3-pixel
		// strut separates the buttons, and trailing glue pushes both to the start of the panel.
		if (selectAllOptions == SelectAllOptions.North || selectAllOptions == SelectAllOptions.South)
		{
			panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
			
			separator = Box.createHorizontalStrut(3);
			glue = Box.createHorizontalGlue();
		}
		else
		{
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			
			separator = Box.createVerticalStrut(3);
			glue = Box.createVerticalGlue();		
		}
		
		
		panel.add(selectAllButton);
		panel.add(separator);
		panel.add(deselectAllButton);
		panel.add(glue);
		
		parentPanel.add(panel, getBorderLayoutCoordinate(selectAllOptions));
	}
	
	/**
	 * Loads a classpath image as an icon. It returns null if the resource is missing or cannot be
	 * read, and the stream is closed in both cases.
	 */
	private ImageIcon getIconResource(String resourceName)
	{
		// Here we look for the resource using the class loader.
		
		InputStream inputStream = getClass().getResourceAsStream(resourceName);
		
		if (inputStream != null)
		{
			try
			{
				BufferedImage image = ImageIO.read(inputStream);			
				return new ImageIcon(image);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				FileHelper.closeQuiet(inputStream);
			}
		}
		
		return null;
	}
	
	private String getBorderLayoutCoordinate(SelectAllOptions options)
	{
		// Maps each side to its BorderLayout constraint; any other value throws.
		switch (options)
		{
			case North:	return BorderLayout.NORTH;
			case South:	return BorderLayout.SOUTH;
			case East: return BorderLayout.EAST;
			case West: return BorderLayout.WEST;
			default: throw new RuntimeException("unknown coordinate: " + options);						
		}
	}
	
	public void setOptionsEditorField(OptionsEditorField optionsEditorField)
	{		
		setOptionsEditorField(optionsEditorField, (Comparator) null);
	}
	
	/**
	 * A null comparator keeps the model's order. Otherwise a sorted copy is shown, and the model's
	 * own list is left in its order.
	 */
	public void setOptionsEditorField(OptionsEditorField optionsEditorField, Comparator comparator)
	{
		this.optionsEditorField = optionsEditorField;
		this.optionsEditorField.addEditorFieldUI(this);
		
		populateList(comparator);
		updateStateInternally();
	}
		
	private void updateStateInternally()
	{		
		checkBoxList.setEnabled(optionsEditorField.isEnabled());
		updateEnabledState();			
		checkValidity();		
	}
	
	private void populateList(Comparator comparator)
	{
		// Clearing first lets the list be filled again without duplicates.
		checkBoxList.clear();
		List options = optionsEditorField.getOptions();
		
		if (comparator != null)
		{
			options = new ArrayList(options);
			
			Collections.sort(options, comparator);
		}
		
		for (Iterator<OptionsEditorField.Option> iterator = options.iterator(); iterator.hasNext();)
		{
			OptionsEditorField.Option option = iterator.next();
			
			checkBoxList.addElement(option, option.isSelected());
		}
	}
	
	private void updateEnabledState()
	{		
		// Walks the model's unsorted list. enableElement finds each option by object, so a sorted
		// display still gets the right flags.
		for (Iterator<OptionsEditorField.Option> iterator = optionsEditorField.getOptions().iterator(); iterator.hasNext();)
		{
			OptionsEditorField.Option option = iterator.next();
						
			checkBoxList.enableElement(option, option.isEnabled());			
		}
	}
	
	/**
	 * Unlike the text field, the error message is always set, to null when there is no error,
	 * rather than hidden. Fatal uses the fatal border, and any other level that is not None uses
	 * the warning border.
	 */
	private void checkValidity()
	{
		EditorFieldError editorFieldError = optionsEditorField.getError();
		
		String errorMessage = null;
		Border border = SwingEditorFieldUtility.noErrorTextBorder;
		
		if (editorFieldError != null && editorFieldError.getErrorLevel() != ErrorLevel.None)
		{			
			errorMessage = editorFieldError.getMessage();
			
			if (editorFieldError.getErrorLevel() == ErrorLevel.Fatal)
			{
				border = SwingEditorFieldUtility.fatalErrorTextBorder;
			}
			else
			{
				border = SwingEditorFieldUtility.warningErrorTextBorder;
			}
		}
		
		checkBoxList.setBorder(border);	
		checkBoxList.setToolTipText(errorMessage);		
		component.setErrorMessage(errorMessage);
		checkBoxList.repaint();		
	}

	public JComponent getComponent()
	{
		return component;
	}

	public EditorField getEditorField()
	{		
		return optionsEditorField;
	}

	/**
	 * Expects setOptionsEditorField to have been called, since the model is used without a null
	 * check.
	 */
	public void cleanup()
	{
		optionsEditorField.removeEditorFieldUI(this);		
	}

	public void requestFocus()
	{
		checkBoxList.requestFocus();		
	}

	public void updateState()
	{
		// Runs on the Swing event thread; it refreshes the enabled and error state, but not the
		// list contents or the checked states.
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				updateStateInternally();				
			}
		});
	}

	public void checkAllItems(boolean check)
	{
		checkBoxList.checkAllItems(check, selectAllChecksEnabledItemsOnly);
	}
	
	public void setCellRenderer(JCheckBoxList2.CheckBoxListCellRenderer renderer)
	{
		checkBoxList.setCellRenderer(renderer);
	}
	
	public void setFont(Font font)
	{
		component.setFont(font);
		checkBoxList.setFont(font);
	}
}
