// Stand-in for install4j's com.install4j.api.windows.WinRegistry, not the real thing.
// There is no Windows registry here: the stand-in keeps keys and values in memory for the run.
package com.install4j.api.windows;

import java.util.HashMap;
import java.util.Map;

public class WinRegistry
{
    private static final Map<String, Map<String, Object>> keys = new HashMap<String, Map<String, Object>>();

    private static String path(RegistryRoot root, String key)
    {
        return root + "\\" + key;
    }

    public static synchronized boolean keyExists(RegistryRoot root, String key, RegistryView view)
    {
        // The view is ignored here, while install4j reads the registry view it names.
        return keys.containsKey(path(root, key));
    }

    public static synchronized Object getValue(RegistryRoot root, String key, String valueName)
    {
        Map<String, Object> values = keys.get(path(root, key));
        return values == null ? null : values.get(valueName);
    }

    public static synchronized boolean setValue(RegistryRoot root, String key, String valueName, Object value)
    {
        keys.computeIfAbsent(path(root, key), k -> new HashMap<String, Object>()).put(valueName, value);
        return true;
    }

    public static synchronized boolean deleteKey(RegistryRoot root, String key, boolean onlyIfEmpty)
    {
        Map<String, Object> values = keys.get(path(root, key));
        if (values == null || (onlyIfEmpty && !values.isEmpty())) {
            return false;
        }
        keys.remove(path(root, key));
        return true;
    }
}
