package com.callazo.green.comm.cmnet.service;

import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.serviceframework.Service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

/**
 * Lets a service of the older CJService framework (the core's CMnet client and server services)
 * stand where the CMnet containers and protocol take a serviceframework Service: requests go to
 * the CJService's own request calls, other calls to its method of the same name.
 */
public class CMnetServiceAdapter
{
    public static Service asService(final CJService service)
    {
        // A null service gives null rather than a proxy around nothing.
        if (service == null)
            return null;
        return (Service) Proxy.newProxyInstance(Service.class.getClassLoader(), new Class<?>[] { Service.class }, (proxy, method, args) -> {
            try
            {
                // Calls are told apart by method name only, so any overload of these names takes
                // the same branch.
                switch (method.getName())
                {
                    case "doSyncRequest":
                        service.doSyncServiceRequest((CJServiceRequest) args[0], (CJNamedIntValue) args[1]);
                        return null;
                    case "putAsyncRequest":
                        service.putAsyncServiceRequest((CJServiceRequest) args[0]);
                        return null;
                    case "getName":
                        return service.getServiceName();
                    default:
                        // Other calls need a public CJService method with the same name and
                        // parameter types; otherwise the checked exception from getMethod reaches
                        // the caller wrapped in UndeclaredThrowableException.
                        return CJService.class.getMethod(method.getName(), method.getParameterTypes()).invoke(service, args);
                }
            }
            catch (InvocationTargetException e)
            {
                // Unwraps the reflection wrapper so callers see what the CJService itself threw.
                throw e.getCause();
            }
        });
    }
}
