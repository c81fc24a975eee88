package com.callazo.green.common.pageconversions.graphics.config;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Contains information loaded from the application config file
 * Provides a lot of interfaces similar to a ServletConfig.
 */
public class ConfigInfo
{
    /**
     * Hashtable rejects null keys and values, so adding a parameter with either set to null
     * throws.
     */
    private Hashtable parameters= new Hashtable();

    public void addParameter(String key, String value)
    {
        parameters.put(key, value);
    }

    /**
     * Package-private so only the config loader can empty the parameters.
     */
    void clearParameters()
    {
        parameters.clear();
    }

    public String getInitParameter(String paramName)
    {
        return (String) parameters.get(paramName);
    }

    public Enumeration getInitParameterNames()
    {
        return parameters.keys();
    }
}
