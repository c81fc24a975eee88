package com.callazo.green.common.ui.plugin;

import com.callazo.green.common.foundation.languages.InternationalizationLord;
import com.callazo.green.common.foundation.languages.InternationalizationObserver;
import com.callazo.green.common.foundation.languages.InternationalizedText;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.plugin.Plugin;
import com.callazo.green.common.foundation.plugin.PluginInfo;
import com.callazo.green.common.foundation.plugin.PluginLord;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenu;
import com.callazo.green.common.ui.languages.swing.InternationalizedMenuItem;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

/**
 * Assists the mainframe with plugin management functions on the user interface.
 * Also maintains a PluginLord object. To use, subclass and initialize by calling
 * initialize and startupComplete. The getMenu method can then be used to get the menu to display
 * in the user interface.
 */
public abstract class PluginMenuLord implements PluginLord.PluginLordObserver, PluginLord.PluginInteraction,
        InternationalizationObserver {
    // variables
    private Window parent;
    private PluginLord pluginLord;
    private InternationalizationLord internationalizationLord;
    private LanguageInfo currentLanguageInfo;
    private InternationalizedMenu menu;
    private ConfigurePluginsAction configurePluginsAction;
    private InternationalizedMenuItem configureMenuItem;
    private File pluginSettingsFile;

    //==============================================
    // public and protected methods
    //==============================================
    /**
     * Initializes the plug in lord. This method must be called by the child class
     * after being instantiated.
     *
     * @param parent                    the main application window
     * @param pluginLord                the plug in lord object to work with
     * @param internationalizationLord  the internationalization lord object to work with
     * @param pluginFileExtension       the plug in file extension
     * @param descriptionResourceKey    the resource key for the file description
     */
    protected void initialize(Window parent,
                              PluginLord pluginLord,
                              InternationalizationLord internationalizationLord,
                              String pluginFileExtension,
                              InternationalizedText descriptionResourceKey) {
        this.parent = parent;
        this.pluginLord = pluginLord;
        this.internationalizationLord = internationalizationLord;
        // The current language is cached before the menu and configure item are built, since both
        // read it.
        this.currentLanguageInfo = this.internationalizationLord.getCurrentApplicationLanguageInfo();

        // create the menu
        this.menu = new InternationalizedMenu(this.internationalizationLord.getCurrentApplicationLanguageInfo(), "plugins-configure-main-menu", null);

        // setup the configure menu
        this.configurePluginsAction = new ConfigurePluginsAction(parent, pluginLord, this.currentLanguageInfo, pluginFileExtension, descriptionResourceKey);
        // The argument 3 is passed through to InternationalizedMenuItem as given; its meaning lies
        // in that class.
        this.configureMenuItem = new InternationalizedMenuItem(this.configurePluginsAction,
                                                               this.currentLanguageInfo,
                                                               InternationalizedMenuItem.SHOW_TEXT_AND_IMAGE);

        // add the observers
        this.internationalizationLord.addInternationalizationObserver(this, true);
        // Observers are registered before the first rebuild so the menu follows language and
        // plugin changes from the start.
        this.pluginLord.addPluginLordObserver(this, true);

        // add the menu
        rebuildMenu();
    }

    /**
     * Gets the menu managed by this class. Add the menu to your main menu
     * in the user interface.
     *
     * @return menu item
     */
    public InternationalizedMenu getMenu() {
        return this.menu;
    }

    /**
     * Gets the plug-in lord
     *
     * @return plug-in lord
     */
    public PluginLord getPluginLord() {
        return this.pluginLord;
    }

    /**
     * Rebuilds the menu
     */
    protected void rebuildMenu() {
        // remove all the menu items
        for(int i = 0; i < this.menu.getComponentCount(); i++) {
            // Only InternationalizedMenuItem children are unregistered, so items dropped by
            // removeAll stop getting language callbacks.
            Component c = this.menu.getComponent(i);
            if (c instanceof InternationalizedMenuItem) {
                this.internationalizationLord.removeInternationalizationObserver((InternationalizedMenuItem) c);
            }
        }
        // Everything is cleared, including the separator and configure item, which are added again
        // below.
        this.menu.removeAll();

        // add all the plug in menu items into the menu
        List<PluginInfo> plugInList = this.pluginLord.getPlugins();
        // With no plugins the menu holds only the configure item, with no separator.
        if (plugInList.isEmpty() == false) {
            Iterator<PluginInfo> iter = plugInList.iterator();
            while(iter.hasNext()) {
                PluginInfo plugInInfo = iter.next();
                JMenuItem pluginMenuItem = getPlugInMenuItem(plugInInfo);
                // A null item means the plugin asked for no main menu entry, so it is skipped.
                if (pluginMenuItem != null) {
                    this.menu.add(pluginMenuItem);
                }
            }

            // add a separator after the plugins are added in the menu
            this.menu.addSeparator();
        }

        // The configure item is always last, after any plugin items and the separator.
        this.menu.add(this.configureMenuItem);
    }

    /**
     * Generate a menu item for the specified plug in. Uses swing based interface
     * if supported by the plugin, or an simple action if not. Returns null if 
     * no menu item should be shown
     *
     * @param plugInInfo info about the plug-in
     * @return menu item or null if no menu item is to be shown
     */
    private JMenuItem getPlugInMenuItem(PluginInfo plugInInfo){
        // A fresh item is built on every call, so callers never get an item that is already in the
        // menu.
        JMenuItem menuItem = null;

        // get a swing based interface menu item from the plug-in if supported
        if (plugInInfo.getPlugin() instanceof SwingBasedPlugin) {
            // A swing plugin that declares no main menu item gets no standard item either.
            if (((SwingBasedPlugin) plugInInfo.getPlugin()).hasMainMenuItem() == false) {
                return null;
            }

            menuItem = ((SwingBasedPlugin) plugInInfo.getPlugin()).getCustomMenuItem();
        }

        // get the standard menu item
        if (menuItem == null) {
            // A null custom item falls back to the standard one that runs the plugin through the
            // plugin lord.
            menuItem = new JMenuItem(new ExecutePluginAction(plugInInfo));
            // The empty icon is applied only to standard items, giving them the same indent as
            // items that carry icons.
            menuItem.setIcon(this.currentLanguageInfo.getImageIcon("resources/toolbar/empty.gif"));
        }

        // set the font
        menuItem.setFont(this.currentLanguageInfo.getFont());
        return menuItem;
    }

    //==============================================
    // inner classes
    //==============================================
    /**
     * Action used to execute the plugin when selected. The menu
     * item text is the same as the plugin name.
     */
    private class ExecutePluginAction extends AbstractAction {
        private PluginInfo plugin;

        public ExecutePluginAction(PluginInfo plugin) {
            // The menu text is the plugin name, read once here, so it stays fixed until the menu
            // is rebuilt.
            super(plugin.getPlugin().getName());
            this.plugin = plugin;
        }

        public void actionPerformed(ActionEvent actionEvent) {
            PluginMenuLord.this.pluginLord.executePlugin(this.plugin);
        }
    }

    //==============================================
    // interface methods
    //==============================================

    //----------------------------------------------
    // PluginInteraction interface methods
    //----------------------------------------------
    public void pluginInstalled(PluginInfo pluginInfo) {
        // do nothing
    }

    public void pluginUninstalled(PluginInfo pluginInfo) {
        // do nothing

    }

    public void pluginInstaniated(PluginInfo pluginInfo) {
        // do nothing
    }

    //----------------------------------------------
    // PluginLordObserver interface methods
    //----------------------------------------------
    public void pluginsChanged() {
        // rebuild the menu when the plugins change
        rebuildMenu();

        // save the plugin settings
        if (this.pluginSettingsFile != null) {
            // Settings are saved only after startupComplete has recorded the file; changes made
            // earlier are not saved.
            getPluginLord().savePluginSettings(this.pluginSettingsFile);
        }
    }

    public void reportPluginError(PluginInfo pluginInfo, Throwable t) {
        // put up a dialog indicating an error occurred
        JOptionPane.showMessageDialog(this.parent, "An unknown error occured");
    }

    //----------------------------------------------
    // InternationalizationObserver methods
    //----------------------------------------------
    public void languageInfoChanged(LanguageInfo languageInfo) {
        // rebuild the menu with the new language
        this.currentLanguageInfo = languageInfo;
        // The configure item and the menu itself are updated directly because rebuildMenu re-adds
        // them and does not recreate them.
        this.configureMenuItem.languageInfoChanged(languageInfo);
        this.menu.languageInfoChanged(languageInfo);
        // The rebuild recreates the plugin items with the new language font.
        rebuildMenu();
    }

    //=========================================
    // startup and shutdown methods
    //=========================================
    /**
     * Performs any shut down operations when the application has shutdown
     *
     * @param settingsFile file name for the settings file
     */
    protected void shuttingDown(File settingsFile) {
        // do nothing
    }

    /**
     * Invoked after the startup operations have completed
     *
     * @param settingsFile settings file
     * @param defaultsFile default plugin settings file
     */
    protected void startupComplete(File settingsFile, File defaultsFile) {
        // The menu is rebuilt before settings are restored, and the restore may fire
        // pluginsChanged, which rebuilds it again.
        rebuildMenu();

        File pluginSettingsFile = settingsFile;
        // The defaults file is read only when the user settings file does not exist yet.
        // settingsFile must not be null.
        if (pluginSettingsFile.exists() == false && defaultsFile != null) {
            pluginSettingsFile = defaultsFile;
        }

        // restore the last plugin settings
        getPluginLord().restoreLastPluginSettings(pluginSettingsFile);

        // remember the settings file name
        this.pluginSettingsFile = settingsFile;
    }

    /**
     * Enables a plugin menu item
     *
     * @param plugin plugin
     * @param enable true or false to indicate whether to disable or enable the plugin
     */
    public void enablePluginMenu(Plugin plugin, boolean enable) {
        // An unknown plugin is silently ignored.
        PluginInfo pluginInfo = getPluginLord().getPluginInfo(plugin);
        if (pluginInfo == null) {
            return;
        }

        // The newly built item only tells whether the plugin has a menu entry; the matching item
        // already in the menu is the one changed.
        JMenuItem menuItem = getPlugInMenuItem(pluginInfo);
        if (menuItem == null) {
            return;
        }

        for(int i = 0; i < this.menu.getMenuComponentCount(); i++) {
            Component c = this.menu.getMenuComponent(i);
            if (c == menuItem) {
                menuItem.setEnabled(enable);
            } else if (c instanceof JMenuItem
                    && ((JMenuItem) c).getAction() instanceof ExecutePluginAction
                    && ((ExecutePluginAction) ((JMenuItem) c).getAction()).plugin == pluginInfo) {
                c.setEnabled(enable);
            }
        }
    }
}
