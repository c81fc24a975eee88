/*
 * Abstract Swing plugin that offers an "Add-On Developer" menu for reloading extensions and for
 * choosing which ones are enabled. Subclasses supply the extension lord and the parent window. The
 * menu is built once, in the constructor. Choosing "Enable Add-Ons..." shows a checkbox list of
 * every extension, and on OK sends the checked set to the lord. Both actions end in a reload that
 * stops all extensions and then initializes the lord again. Any failure during the reload is shown
 * as a stack-trace dialog.
 */
package com.callazo.green.toolscommon.extension;

import com.callazo.green.common.foundation.plugin.Plugin;
import com.callazo.green.common.foundation.plugin.PluginHost;
import com.callazo.green.common.ui.plugin.SwingBasedPlugin;
import com.callazo.green.extensionsupport.Extension;
import com.callazo.green.extensionsupport.impl.loader.BasicExtensionLord;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.HashSet;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.apache.commons.lang.exception.ExceptionUtils;

public abstract class AbstractAddOnsDeveloperPlugin implements Plugin, SwingBasedPlugin
{
	/**
	 * Built once, so getCustomMenuItem hands out the same menu instance on every call.
	 */
	private JMenu menu;

	public AbstractAddOnsDeveloperPlugin()
	{
		// setupMenu calls the overridable overrideToAddMoreMenuItems while this constructor is
		// still running, so any subclass fields are still at their default values at that point.
		setupMenu();
	}

	/**
	 * Called again on each action rather than cached, so the lord is only needed once a menu item
	 * is used.
	 */
	protected abstract BasicExtensionLord getExtensionLord();

	protected abstract Component getParentWindow();

	/**
	 * Return the name of the plug-in.
	 *
	 * @return the name of the plug-in
	 */
	@Override
	public String getName()
	{
		return "Add-Ons Developer";
	}

	/**
	 * Execute this plug-in. This does nothing; the plug-in is used through its menu items.
	 */
	@Override
	public void execute()
	{
	}

	private void displayEnableAddOns()
	{
		List<Extension> checkedExtensions = promptForExtensionsToEnable();
		// A null result means the dialog was cancelled or closed, and nothing changes. A list with
		// nothing checked is still passed on.
		if(checkedExtensions != null)
		{
			enableExtensions(checkedExtensions);
		}
	}

	private List<Extension> promptForExtensionsToEnable()
	{
		AddOnsListView list = new AddOnsListView();
		list.populate(getExtensionLord());
		// With null options, the dialog shows the standard OK and Cancel buttons. Closing the
		// window returns CLOSED_OPTION, which the check below treats like Cancel.
		int result = JOptionPane.showOptionDialog(getParentWindow(), list.getComponent(), "Enable Add-Ons", JOptionPane.OK_CANCEL_OPTION,
												  JOptionPane.PLAIN_MESSAGE, null, null, null);
		if(result != JOptionPane.OK_OPTION)
			return null;

		return list.getCheckedExtensions();
	}

	private void enableExtensions(List<Extension> checkedExtensions)
	{
		// Copying the list into a HashSet collapses any duplicate entries. The reload then runs
		// right after the enable set has changed.
		getExtensionLord().enableExtensions(new HashSet<>(checkedExtensions));
		reloadExtensionsWithErrorChecking();
	}

	private void reloadExtensionsWithErrorChecking()
	{
		try
		{
			performReloadOfExtensions();
		}
		catch(Throwable e)
		{
			JPanel panel = createExceptionMessagePanel(e);
			JOptionPane.showMessageDialog(getParentWindow(), panel);
		}
	}

	/**
	 * Protected so subclasses can replace it. The base version stops every extension before
	 * initializing the lord again.
	 */
	protected void performReloadOfExtensions()
	{
		getExtensionLord().stopAllExtensions();
		getExtensionLord().initialize();
	}

	private JPanel createExceptionMessagePanel(Throwable e)
	{
		String text = ExceptionUtils.getStackTrace(e);
		JTextArea textArea = new JTextArea(text);

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JLabel("Reload failed with the following exception: "), BorderLayout.NORTH);
		panel.add(new JScrollPane(textArea), BorderLayout.CENTER);
		// The fixed 600x300 size keeps a long stack trace inside the scroll pane instead of
		// stretching the dialog.
		panel.setPreferredSize(new Dimension(600,300));

		return panel;
	}

	@Override
	public boolean isConfigurable()
	{
		return false;
	}

	@Override
	public boolean install(PluginHost pluginHost, File pluginFile)
	{
		return true;
	}

	@Override
	public void uninstall()
	{
	}

	@Override
	public void configure(Component parent)
	{
	}

	@Override
	public boolean hasMainMenuItem()
	{
		return true;
	}

	@Override
	public JMenuItem getCustomMenuItem()
	{
		return menu;
	}

	private void setupMenu()
	{
		menu = new JMenu("Add-On Developer");

		menu.add(new AbstractAction("Reload Add-Ons")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				reloadExtensionsWithErrorChecking();
			}
		});

		menu.add(new AbstractAction("Enable Add-Ons...")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				displayEnableAddOns();
			}
		});

		overrideToAddMoreMenuItems(menu);
	}

	/**
	 * This method may be overridden by derived classes to add more items to the menu. The base implementation
	 * does nothing.
	 *
	 * @param menu the menu to which more items may be added
	 */
	protected void overrideToAddMoreMenuItems(JMenu menu)
	{
	}
}
