/*
 * Minimal view of the application hosting plugins, exposing only its name.
 */
package com.callazo.green.common.foundation.plugin;

public interface PluginHost
{
    public String getName();
}
