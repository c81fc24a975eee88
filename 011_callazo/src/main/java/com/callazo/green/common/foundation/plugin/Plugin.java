/*
 * Contract for a loadable plugin: setup against a host, execution, and install and uninstall from
 * a jar.
 */
package com.callazo.green.common.foundation.plugin;

import java.io.File;

public interface Plugin
{
    public boolean initialize(PluginHost host, File pluginFileToLoad);

    public String getName();

    public boolean isConfigurable();

    public void execute();

    public boolean install(PluginHost host, File plugJar);

    public void uninstall();
}
