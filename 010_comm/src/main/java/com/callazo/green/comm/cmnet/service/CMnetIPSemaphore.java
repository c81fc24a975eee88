/*
 * Gives each CMnet service request a key built from its container's site and gateway, and hands
 * out one single-permit semaphore per key. The semaphores are created on first use and kept in a
 * shared map. The SemaphoreRequestSelector base uses them to limit requests that share a site and
 * gateway.
 */
package com.callazo.green.comm.cmnet.service;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.serviceframework.SemaphoreRequestSelector;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

/**
 *  Controls access to devices over CMnetService.
 */
public class CMnetIPSemaphore extends SemaphoreRequestSelector<Integer>
{
    private static final CJTrace trace = new CJTrace(CMnetIPSemaphore.class);

    private final Map<Integer,Semaphore> semaphores;

    public CMnetIPSemaphore(){
        this.semaphores = new HashMap<Integer, Semaphore>();
    }

    protected Integer findSemKey(CJServiceRequest r) {
        Object args = r.getArgs();
        if (args instanceof CMnetContainer) {
            CMnetContainer container = (CMnetContainer) r.getArgs();
            // Example: site 2 and gateway 5 give key 2*100+5 = 205.
            return (container.getSite() * 100) + container.getGateway();
        }
        else{
            String msg = "CMnet service semaphore request called with container type. "
                    + args.getClass().getSimpleName()
                    + " - Container Details: " + args.toString();
            if (trace.detail) trace.info(msg);
            // Every request whose args are not a CMnetContainer falls back to key 0, so all of
            // them share one semaphore.
            return 0;
        }
    }

    protected Semaphore findSemaphore(Integer key) {
        // HashMap is not thread-safe, so the lookup and the put run under one lock, which makes
        // the pair atomic and leaves each key with a single semaphore.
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
