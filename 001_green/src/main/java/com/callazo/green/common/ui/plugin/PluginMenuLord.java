/*
 * Builds and maintains a Swing menu that lists the plugins known to a PluginLord, followed by a
 * fixed item that runs the plugin configuration action. Subclasses call initialize once to wire
 * the menu and register this object as both a language observer and a plugin observer. After that,
 * any plugin change or language change clears the menu and rebuilds it from the current plugin
 * list. startupComplete and shuttingDown bracket the application's run, restoring and saving
 * plugin settings through a settings file. Plugin errors are shown in a dialog over the parent
 * frame.
 */
package com.callazo.green.common.ui.plugin;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.plugin.PluginInfo;
import com.callazo.green.common.foundation.plugin.PluginLord;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenu;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

public abstract class PluginMenuLord implements PluginLord.PluginLordObserver, PluginLord.PluginInteraction, InternationalizationObserver {
	
	private JFrame parentFrame;
	private PluginLord pluginLord;
	private InternationalizationLord internationalizationLord;
    private LanguageInfo currentLanguageInfo;
	private InternationalizedMenu menu;
	private ConfigurePluginsAction configurePluginsAction;
	private InternationalizedMenuItem configureMenuItem;
	
	/**
	 * Must run before getMenu or rebuildMenu are used, because both rely on every field set here.
	 * The observers are registered only after the menu and configure item exist, and the final
	 * rebuild fills the menu for the first time.
	 */
	protected void initialize(JFrame parentFrame, PluginLord pluginLord, InternationalizationLord internationalizationLord, String pluginFileExtension, String descriptionResourceKey) {
		this.parentFrame = parentFrame;
		this.pluginLord = pluginLord;
		this.internationalizationLord = internationalizationLord;		
		this.currentLanguageInfo = internationalizationLord.getCurrentApplicationLanguageInfo();
		this.menu = new InternationalizedMenu(internationalizationLord.getCurrentApplicationLanguageInfo(), "plugins-configure-main-menu", null);
		this.configurePluginsAction = new ConfigurePluginsAction(parentFrame, pluginLord, currentLanguageInfo, pluginFileExtension, descriptionResourceKey);
		this.configureMenuItem = new InternationalizedMenuItem(configurePluginsAction, currentLanguageInfo, 3);
        internationalizationLord.addInternationalizationObserver(this, true);
		pluginLord.addPluginLordObserver(this, true);
		rebuildMenu();
	}
	
    public InternationalizedMenu getMenu() {
		return menu;
	}

    public PluginLord getPluginLord() {
        return pluginLord;
    }

    protected void rebuildMenu() {
		// Items about to be discarded are first unregistered from the language observers. This
		// also unregisters the configure item, so languageInfoChanged updates that item directly.
		for (int i = 0; i < menu.getComponentCount(); i++) {
			Component each = menu.getComponent(i);
			if (each instanceof InternationalizedMenuItem)
				internationalizationLord.removeInternationalizationObserver((InternationalizedMenuItem)each);
		}
		menu.removeAll();
		List<PluginInfo> plugIns = pluginLord.getPlugins();
		// The separator is added whenever the plugin list is non-empty, even if no plugin produced
		// an item, and the configure item always ends the menu.
		if (!plugIns.isEmpty()) {
			for (Iterator<PluginInfo> i = plugIns.iterator(); i.hasNext();) {
				PluginInfo plugIn = i.next();
				JMenuItem menuItem = getPlugInMenuItem(plugIn);
				if (menuItem != null)
					menu.add(menuItem);
			}
			menu.addSeparator();
		}
		menu.add(configureMenuItem);
	}
	
	/**
	 * Returns null to leave a Swing-based plugin out of the menu when it declares no main menu
	 * item. Otherwise it uses the plugin's own item if one is supplied, or else a default item
	 * that runs the plugin. Every returned item gets the current language's font.
	 */
	private JMenuItem getPlugInMenuItem(PluginInfo plugIn) {
		JMenuItem menuItem = null;
		if (plugIn.getPlugin() instanceof SwingBasedPlugin) {
			if (!((SwingBasedPlugin)plugIn.getPlugin()).hasMainMenuItem())
				return null;
			menuItem = ((SwingBasedPlugin)plugIn.getPlugin()).getCustomMenuItem();
		}
		if (menuItem == null) {
			menuItem = new JMenuItem(new ExecutePluginAction(plugIn));
			menuItem.setIcon(this.currentLanguageInfo.getImageIcon("resources/toolbar/empty.gif"));
		}
		menuItem.setFont(this.currentLanguageInfo.getFont());
		return menuItem;
	}

	/**
	 * The action is named after the plugin when it is built, and it hands execution to the
	 * PluginLord.
	 */
	private class ExecutePluginAction extends AbstractAction {
		private PluginInfo plugin;

		public ExecutePluginAction(PluginInfo plugin) {
			super(plugin.getPlugin().getName());
			this.plugin = plugin;
		}

		public void actionPerformed(ActionEvent e) {
			pluginLord.executePlugin(plugin);
		}
	}
	
	public void pluginsChanged() {
		rebuildMenu();
	}

	public void languageInfoChanged(LanguageInfo newLanguageInfo) {
		// Stored before the rebuild because getPlugInMenuItem reads this field for fonts and
		// icons.
		this.currentLanguageInfo = newLanguageInfo;
		this.configureMenuItem.languageInfoChanged(newLanguageInfo);
		this.menu.languageInfoChanged(newLanguageInfo);
		rebuildMenu();
	}
	
    public void reportPluginError(PluginInfo plugInInfo, Throwable throwable) {
        // Shows a fixed message; the plugin and throwable arguments are not used.
        JOptionPane.showMessageDialog(parentFrame, "An unknown error occured");
    }
 
	public void pluginInstalled(PluginInfo plugInInfo) {		
	}
	
	public void pluginUninstalled(PluginInfo plugInInfo) {		
	}
	
	public void pluginInstaniated(PluginInfo plugInInfo) {
	}	

    protected void startupComplete(File pluginSettingsFile) {
        // The menu is rebuilt first, then the saved plugin settings are read from the given file.
        rebuildMenu();
        getPluginLord().restoreLastPluginSettings(pluginSettingsFile);
    }

    protected void shuttingDown(File pluginSettingsFile) {
        getPluginLord().savePluginSettings(pluginSettingsFile);
    }

}
