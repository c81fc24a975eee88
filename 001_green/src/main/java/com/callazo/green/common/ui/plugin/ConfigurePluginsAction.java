/*
 * Menu action that opens the plugin configuration dialog, holding the frame, plugin lord, language
 * info, plugin file extension and description key it needs to build one.
 */
package com.callazo.green.common.ui.plugin;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.plugin.PluginLord;
import com.callazo.green.common.ui.languages.swing.InternationalizedAbstractAction;

import java.awt.event.ActionEvent;

import javax.swing.JFrame;

public class ConfigurePluginsAction extends InternationalizedAbstractAction {
    private JFrame parent;
    private PluginLord pluginLord;
    private LanguageInfo languageInfo;
    private String pluginFileExtension;
    private String descriptionResourceKey;

    public ConfigurePluginsAction(JFrame parent, PluginLord pluginLord, LanguageInfo languageInfo, String pluginFileExtension, String descriptionResourceKey) {
        // The label text comes from the plugins-configure-menu-item resource key, and the toolbar
        // icon is a blank image.
        super(languageInfo, "plugins-configure-menu-item", "resources/toolbar/empty.gif", null, null, null);
        this.parent = parent;
        this.pluginLord = pluginLord;
        this.languageInfo = languageInfo;
        this.pluginFileExtension = pluginFileExtension;
        this.descriptionResourceKey = descriptionResourceKey;
    }

    public void actionPerformed(ActionEvent e) {
        // A new dialog and plugin editor are built on each invocation, and show does not return
        // until the modal dialog is hidden.
        PluginConfigurationDialog dialog = new PluginConfigurationDialog(pluginLord, languageInfo, pluginFileExtension, descriptionResourceKey);
        dialog.show(parent, languageInfo);
    }
}
