package com.callazo.green.toolscommon.properties.swing.fields;

import com.callazo.green.toolscommon.properties.foundation.fields.common.ListEditorField;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Swing UI for a <code>ListEditorField</code>
 *
 * @param <V> The object class type being used in the UI
 * @param <I> The ListItem wrapper for the object class type being used in the UI
 * @param <L> The type of list that is being shown.
 */
public class ListSwingEditorField <V, I extends ListEditorField.ListItem<V>, L extends ListEditorField<V, I>> extends AbstractListSwingEditorField<V, I, L> 
{
	private JList list;
	private DefaultListModel model;
	
	/**
	 * Constructor
	 * @param header The field title
	 * @param mnemonic The mnemonic/shortcut
	 * @param editListener The specific code that is to be triggered when the user modifies items in the list.
	 */
	public ListSwingEditorField(String header, Character mnemonic, AbstractListSwingEditorField.ListEditorFieldInteraction<V> editListener)
    {
		super(header, mnemonic, editListener);
    }
    
	protected List<I> getSelectedItems()
    {
		List<I> selectedItems = new ArrayList<I>();
    	// Items come back in list order, not in the order they were selected.
    	Object result[] = list.getSelectedValues();
		if (result != null)
		{
			for (int index=0; index < result.length; index++)
			{
				I object = (I)result[index];
				selectedItems.add(object);
			}
	    }
    	return selectedItems;
    }
    
	protected void select(List<Integer> newIndices)
    {
    	list.clearSelection();
    	
    	Iterator<Integer> iterator = newIndices.iterator();
    	while (iterator.hasNext())
    	{
    		Integer integer = iterator.next();
    		// Each index is added as a single-row interval, so the selection does not have to be
    		// contiguous; indices past the end of the model are not checked here.
    		list.addSelectionInterval(integer, integer);
    	}
    }
    
    /**
     * Get the ListEditorField to populate the list
     */
	protected void populateList()
    {		
		// cache the selections
		List<I> selectedItems = getSelectedItems();
    	
    	// update
    	model.clear();
    	List<I> options = listEditorField.getItems();
		Iterator<I> iterator = options.iterator();
		while (iterator.hasNext())
		{
			I item = iterator.next();
			model.addElement(item);
		}
		
		// re-select
		iterator = selectedItems.iterator();
		while (iterator.hasNext())
		{
			I selectedItem = iterator.next();
			int index = model.indexOf(selectedItem);
			if (index == -1) continue;
			
			list.addSelectionInterval(index, index);
		}
    }

	public void requestFocus()
	{
		list.requestFocus();
	}
	
	public void setFont(Font font)
	{
		component.setFont(font);
		list.setFont(font);
	}
	
	protected Component createListComponent()
	{
		model = new DefaultListModel();
		
		list = new JList(model);
		list.addMouseListener(
				new MouseAdapter()
				{
					public void mouseClicked(MouseEvent e)
					{
						if ((e.getClickCount() == 2) && (e.getButton() == MouseEvent.BUTTON1)) editSelection();
					}
				});
		list.getSelectionModel().addListSelectionListener(
				new ListSelectionListener()
				{
					public void valueChanged(ListSelectionEvent e)
					{
						if (e.getValueIsAdjusting()) return;
						enableButtonsAppropriately(!list.isSelectionEmpty());
					}
				});
		
		return list;
	}
	
	protected void setListEnabled(boolean isEnabled)
	{
		list.setEnabled(isEnabled);
	}
	
	protected void setListErrorTooltip(String errorMessage)
	{
		list.setToolTipText(errorMessage);
	}
}
