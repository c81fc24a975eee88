/*
 * Picks a semaphore for each CMnet service request, keyed by the site and gateway of the request's
 * container. findSemKey turns a request into an integer key, and findSemaphore maps each key to a
 * one-permit semaphore created on first use. As a result, requests to the same site and gateway
 * share one semaphore.
 */
package com.callazo.green.comm.cmnet.service;

import com.callazo.green.comm.CommEnvironment;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.serviceframework.SemaphoreRequestSelector;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class CMnetIPSemaphore extends SemaphoreRequestSelector<Integer> {
    private static final CJTrace trace = new CJTrace(CMnetIPSemaphore.class);

    private final Map<Integer, Semaphore> semaphores = new HashMap<Integer, Semaphore>();


    protected Integer findSemKey(CJServiceRequest r) {
        Object args = r.getArgs();
        if (args instanceof CMnetContainer) {
            // The key is site * 100 + gateway; for example, site 3 with gateway 12 gives key 312.
            CMnetContainer container = (CMnetContainer) r.getArgs();

            // here we "hash" the container, effectively using a base-100 scheme.
            // We assume that gateway IDs will be constrained to 2 digits,
            // resulting in a max ID of 99.

            return container.getSite() * 100 + container.getGateway();
        } else {
            // Arguments that are not a CMnetContainer are traced and logged as a bad service
            // request, then fall through to key 0.
            final String msg = "CMnet service called with incorrect container type. " + args.getClass().getSimpleName() + " - Container Details: " + args.toString();
            if (trace.on)
                trace.error(msg);
            CommEnvironment.logError(ErrorNumber.BAD_SERVICE_REQUEST, msg);
        }
        return 0;
    }

    protected Semaphore findSemaphore(Integer key) {
        // The lookup and insertion run under the map's lock, so concurrent callers for the same
        // key get one shared semaphore rather than two.
        synchronized (semaphores) {
            Semaphore rval = semaphores.get(key);
            if (rval == null) {
                rval = new Semaphore(1);
                semaphores.put(key, rval);
            }
            return rval;
        }
    }

}
