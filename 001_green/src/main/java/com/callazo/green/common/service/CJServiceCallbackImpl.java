/*
 * Wakes one thread waiting on this callback object when a service request completes.
 */
package com.callazo.green.common.service;

public class CJServiceCallbackImpl implements CJServiceCallback
{
    public void serviceCompleted(CJServiceRequest originalRequest)
    {
        synchronized(this)
        {
            notify();
        }
    }
}
