package com.callazo.green.common.service;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJObservableValue;

import java.util.Properties;

/**
 * Basic service functionality.
 * The interface is defined here, but the default implementation
 * is provided in an abstract class: CJServiceImplBase
 */
public interface CJService
{
    /**
     * State codes reported by getServiceState and waited on by waitForState and
     * waitForStateChange; the base implementation starts a service in STOPPED until init moves it
     * to INITIALIZING.
     */
    int SERVICE_INITIALIZING = 0;
    int SERVICE_RUNNING = 1;
    int SERVICE_HALTED = 2;
    int SERVICE_STOPPING = 3;
    int SERVICE_STOPPED = 4;

    /**
     * Consulted from the service thread whenever run() catches a throwable; returning false ends
     * the thread and the service goes to STOPPED.
     */
    static interface ErrorHandler
    {
        /**
         * Called when a throwable is caught in the service thread.
         * @param t The throwable that was caught.
         * @return <code>true</code>, if you believe service can continue
         * running and all state is good; <code>false</code>, if
         * service exception is in unknown state.
         */
        boolean throwableCaughtInRun(Throwable t);
    }

    void init(String propertyKey, Properties p, ErrorHandler cb);

    void startupService() throws CJServiceStartupException;
    boolean isServiceStartable(String propertyKey, Properties p);
    int suspendService();
    void resumeService();
    int shutdownService();

    /**
     * Get the service name.
     * @return the name of the service
     */
    String getServiceName();
    int getServiceState();
    String getServiceStateString();

    //service request stuff
    void putAsyncServiceRequest(CJServiceRequest r) throws CJServiceException;
    /**
     * Blocks the caller until the request finishes or the timeout runs out; a request still
     * unfinished then is reported as a timeout exception.
     */
    void doSyncServiceRequest(CJServiceRequest r, CJNamedIntValue timeout)  throws CJException;

    void setStatus(String msg);
    String getStatus();

    CJObservableValue getStatusObservable();

    /**
     * Both waits return the state current when they give up, so callers must compare it themselves
     * to tell success from timeout.
     */
    int waitForStateChange(int fromState, int timeInMsToWait);
    int waitForState(int state, int timeInMsToWait);

    int getQueueSize();
    boolean exists(CJServiceRequest r);

    void clearServiceQueue();
    boolean isCritical();

    String getDiagnosticInfo();
}
