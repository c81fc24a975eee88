package com.callazo.green.toolscommon.extension;

import com.callazo.green.common.foundation.ListUtil;
import com.callazo.green.common.ui.JCheckBoxList2;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.impl.loader.BasicExtensionLord;
import com.callazo.green.extensionsupport.impl.loader.ExtensionStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JScrollPane;

/**
 * This is a view class for managing the addons in a dialog. It furnishes only the view component and leaves the control of the
 * dialog and the interpretation of inputs to the caller.
 */
public class AddOnsListView
{
	private JComponent component;
	private JCheckBoxList2<ExtensionStatus> checkBoxList;

	public AddOnsListView()
	{
		setupUI();
	}

	private void setupUI()
	{
        checkBoxList = new JCheckBoxList2<>();
		component = new JScrollPane(checkBoxList);
	}

	public JComponent getComponent()
	{
		return component;
	}

	/**
	 * Adds every known add-on, checked when it is currently enabled; calling this again appends
	 * duplicates.
	 */
	public void populate(BasicExtensionLord extensionLord)
	{
		List<ExtensionStatus> addons = getSortedAddOns(extensionLord);
		for(ExtensionStatus info : addons)
		{
			checkBoxList.addElement(info, info.isEnabled());
		}
	}

	private List<ExtensionStatus> getSortedAddOns(BasicExtensionLord extensionLord)
	{
		List<ExtensionStatus> addons = new ArrayList<>(extensionLord.findEnabledAndDisabledExtensions());
		// Sorting by name ignoring case gives a stable, readable order, for example "alpha" before
		// "Beta".
		Collections.sort(addons, (a1, a2) -> a1.getExtension().getName().compareToIgnoreCase(a2.getExtension().getName()));
		return addons;
	}

	public List<Extension> getCheckedExtensions()
	{
		// Unchecked items are left out, so an empty list means every add-on is to be disabled.
		List<ExtensionStatus> checkedItems = checkBoxList.getCheckedItems(true);
		return ListUtil.convert(checkedItems, status -> status.getExtension());

	}
}
