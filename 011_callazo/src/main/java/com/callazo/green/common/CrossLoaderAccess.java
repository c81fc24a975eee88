package com.callazo.green.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Where services loaded by another class loader make themselves available by name, and where
 * their callers find them.
 */
public class CrossLoaderAccess
{
    /**
     * Guarded by the class lock taken by both synchronized methods.
     */
    private static final Map<String, CrossLoaderRunnable> services = new HashMap<String, CrossLoaderRunnable>();

    public static synchronized void register(String serviceName, CrossLoaderRunnable runnable)
    {
        // Registering a name again replaces the earlier runnable; a null runnable reads as not
        // available.
        services.put(serviceName, runnable);
    }

    /**
     * @throws CJException if no service of that name has been registered
     */
    public static synchronized CrossLoaderRunnable createRunnable(String serviceName) throws CJException
    {
        CrossLoaderRunnable runnable = services.get(serviceName);
        if (runnable == null)
            throw new CJException("The " + serviceName + " service is not available");
        // Returns the registered instance itself, so all callers share one runnable.
        return runnable;
    }
}
