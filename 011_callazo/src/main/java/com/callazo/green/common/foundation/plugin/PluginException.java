/*
 * Signals a plugin loading failure with a message, an int code such as PluginLoader's dependency
 * constants, and the underlying throwable, if any.
 */
package com.callazo.green.common.foundation.plugin;

public class PluginException extends Exception
{
    private int code = -1;
    private Throwable originalThrowable = null;

    public PluginException(Throwable original, String message, int code)
    {
        super(message);

        originalThrowable = original;
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }

    public Throwable getOriginalThrowable()
    {
        return originalThrowable;
    }
}
