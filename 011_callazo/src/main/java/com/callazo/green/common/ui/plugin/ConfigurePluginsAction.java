/*
 * Defines a menu action that opens the plugin configuration dialog. The superclass receives the
 * language, the menu item's resource key and an icon path. The action keeps the parent window,
 * plugin manager, language, plugin file extension and description key so that each activation can
 * build a new dialog.
 */
package com.callazo.green.common.ui.plugin;

import com.callazo.green.common.foundation.languages.InternationalizedText;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.foundation.plugin.PluginLord;
import com.callazo.green.common.ui.languages.swing.InternationalizedJavaResourceAbstractAction;

import java.awt.Window;
import java.awt.event.ActionEvent;

public class ConfigurePluginsAction extends InternationalizedJavaResourceAbstractAction {
    private Window parent;
    private PluginLord pluginLord;
    private LanguageInfo languageInfo;
    private String pluginFileExtension;
    private InternationalizedText descriptionResourceKey;

    public ConfigurePluginsAction(Window parent, PluginLord pluginLord,
                                  LanguageInfo languageInfo, String pluginFileExtension,
                                  InternationalizedText descriptionResourceKey) {
        super(languageInfo, "plugins-configure-menu-item", "/resources/toolbar/empty.gif", null, null, null);
        this.parent = parent;
        this.pluginLord = pluginLord;
        this.languageInfo = languageInfo;
        this.pluginFileExtension = pluginFileExtension;
        this.descriptionResourceKey = descriptionResourceKey;
    }

    public void actionPerformed(ActionEvent e) {
        // Builds a new dialog on every activation instead of reusing one, and shows it relative to
        // the stored parent window.
        PluginConfigurationDialog dialog = new PluginConfigurationDialog(pluginLord, languageInfo, pluginFileExtension,
                descriptionResourceKey);
        dialog.show(parent, languageInfo);
    }
}
