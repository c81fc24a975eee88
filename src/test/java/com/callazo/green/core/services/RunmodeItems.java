package com.callazo.green.core.services;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.main.Core;

/**
 * Starts the server's runmode items (core.properties: service.* and static.*) the way Core's
 * startOrStopService and startOrStopStatic do, for tests that run behind Core.start's licence
 * check. A service item comes from the class and name its settings give; startService goes through
 * Core.registerAndStartService, so the service's own isServiceStartable gate decides.
 * startBehindGate starts an item whose gate refuses without a licence directly, as the tests start
 * the database: registered and started, with the gate left as it is.
 */
public final class RunmodeItems
{
    private RunmodeItems()
    {
    }

    public static String serviceName(String item)
    {
        // An item with no ".name" setting gets "UNKNOWN!", and all such items share that name.
        return CJProduct.getProperty(item + ".name", "UNKNOWN!");
    }

    /** @return the running service, or null when its isServiceStartable refused it */
    public static CJService startService(String item) throws Exception
    {
        CJService service = newService(item);
        // registerAndStartService returns false when the gate refuses, and the caller then gets
        // null.
        return Core.registerAndStartService(item, serviceName(item), service) ? service : null;
    }

    public static CJService startBehindGate(String item) throws Exception
    {
        CJService service = newService(item);
        // Registration and start are done as two calls, so the gate applied by
        // registerAndStartService is never consulted.
        Core.registerService(serviceName(item), service);
        Core.startService(item, serviceName(item), service);
        return service;
    }

    public static void stopService(String item)
    {
        Core.unregisterAndStopService(serviceName(item));
    }

    public static void runStatic(String item, boolean start) throws Exception
    {
        // The property names a public no-argument method. The start flag picks the ".start" or the
        // ".stop" method.
        String method = CJProduct.getProperty(item + (start ? ".start" : ".stop") + ".method.name");
        // The target is null because the method is static.
        Class.forName(CJProduct.getProperty(item + ".class")).getMethod(method).invoke(null);
    }

    private static CJService newService(String item) throws Exception
    {
        // The item's class needs a public no-argument constructor.
        return (CJService) Class.forName(CJProduct.getProperty(item + ".class")).getConstructor().newInstance();
    }
}
