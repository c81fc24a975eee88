package com.callazo.green.common.ui.plugin;

import java.awt.Component;

import javax.swing.JMenuItem;

/**
 * Plugins implementing this interface can give their own configuration UI and main menu item.
 */
public interface SwingBasedPlugin {
    public void configure(Component parent);

    /**
     * Returns true if the plug-in has it's own main
     * menu item or false if not.
     *
     * @return true or false
     */
    public boolean hasMainMenuItem();

    /**
     * May return null, in which case the standard item that runs the plugin is used.
     */
    public JMenuItem getCustomMenuItem();
}
