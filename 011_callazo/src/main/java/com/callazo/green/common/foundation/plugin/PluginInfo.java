/*
 * Groups a plugin instance with the file and opened jar it was loaded from, so callers can match
 * plugins to their source.
 */
package com.callazo.green.common.foundation.plugin;

import java.io.File;
import java.util.jar.JarFile;

public class PluginInfo
{
    private Plugin plugin;
    private File file;
    private JarFile jar;

    public PluginInfo(Plugin plugin, File file, JarFile jar)
    {
        this.plugin = plugin;
        this.file = file;
        this.jar = jar;
    }

    public Plugin getPlugin()
    {
        return plugin;
    }

    public File getFile()
    {
        return file;
    }

    public JarFile getJar()
    {
        return jar;
    }
}
