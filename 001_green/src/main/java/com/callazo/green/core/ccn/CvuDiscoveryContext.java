/*
 * Holds the state that a discovery run passes around. This covers the observer that receives
 * progress, skips, failures and cancellation checks, the CCN helper, the location and integrator
 * names, and a tracer labelled with the operator and session ID. Sessions come from a
 * caller-supplied ThreadLocal, so each thread works with its own CoreDataSession, and the audit
 * log and integrator node are read through it. Timing is tracked on a per-thread stack.
 * beginTimestamp pushes an entry and endTimestamp pops one and logs elapsed milliseconds, so calls
 * must pair in nested order on one thread.
 */
package com.callazo.green.core.ccn;

import com.callazo.green.comm.ccn.CcnDiscoveryHelper;
import com.callazo.green.comm.ccn.DiscoveryObserver;
import com.callazo.green.common.CJException;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;

import java.util.Stack;

/**
 * State shared by a discovery operation: observer, helper, per-thread session
 * and timing data.
 */
public class CvuDiscoveryContext
{
    /**
     * Shared with the caller; this class reads and clears the calling thread's entry but never
     * sets one.
     */
    private ThreadLocal<CoreDataSession> sessionTLS;

    CcnDiscoveryHelper helper;
    DiscoveryObserver observer;
    String geoLocation;
    String operName;
    String integrator;
    TraceDelegate tracer;
    /**
     * -1 marks the gateway element number as not yet fetched.
     */
    private int gatewayElement = -1;
    /**
     * Each thread gets its own stack, so timestamps from different threads never interleave.
     */
    private ThreadLocal<Stack<TimestampData>> perfDataTLS = new ThreadLocal<Stack<TimestampData>>()
    {
        @Override
        protected Stack<TimestampData> initialValue()
        {
            return new Stack<TimestampData>();
        }
    };

    public CvuDiscoveryContext(ThreadLocal<CoreDataSession> sessionTLS, CcnDiscoveryHelper helper,
                               DiscoveryObserver observer, String geoLocation, String integrator)
    {
        this.sessionTLS = sessionTLS;
        this.helper = helper;
        this.observer = observer;
        this.geoLocation = geoLocation;
        this.integrator = integrator;
        // The operator name and tracer label are captured once, from the constructing thread's
        // session.
        operName = getSession().getOperator().getDisplayName();
        tracer = new TraceDelegate(operName + ":session ID " + getSession().getSessionId());
    }

    AuditLog getAuditLog()
    {
        return getSession().getAuditLog();
    }

    int getGatewayElement() throws CJException
    {
        // Fetched on first use and cached; if the fetch yields -1, it is retried on the next call.
        if (gatewayElement == -1)
            gatewayElement = CvuUtility.getGatewayElementNumber();

        return gatewayElement;
    }

    public void traceError(String errorDetail, Throwable e)
    {
        tracer.traceError(errorDetail, e);
    }

    public void traceDetail(String info)
    {
        tracer.traceDetail(info);
    }

    public void traceDetail(String info, Throwable e)
    {
        tracer.traceDetail(info, e);
        // Unlike the other trace methods, this one also prints the message to standard output.
        System.out.println(info);
    }

    /**
     * Call this when you are starting a potentially long-running operation
     * Make sure that endTimestamp is called even if an exception occurs
     * Ids should be dot-delimited to indicate nesting
     *
     * @param id  A unique ID for the operation
     * @param msg The message to log on timestamp output
     */
    public void beginTimestamp(String id, String msg)
    {
        TimestampData myData =  new TimestampData(id, msg);
        perfDataTLS.get().push(myData);
    }

    /**
     * Call this when you are finished with a long-running operation
     * Make sure that endTimestamp is called even if an exception occurs
     * Ids should be dot-delimited to indicate nesting
     *
     * @param id A unique ID for the operation
     */
    public void endTimestamp(String id)
    {
        Stack<TimestampData> performanceData = perfDataTLS.get();
        // Pops the newest entry; with no open timestamp on this thread, Stack.pop throws
        // EmptyStackException.
        TimestampData myData = performanceData.pop();
        // Three spaces per entry still open, so nested operations log further right and the
        // outermost one has no indent.
        String indent = buildIndent(performanceData.size() * 3);
        if (id.equals(myData.id))
            tracer.traceInfo(indent + (System.currentTimeMillis() - myData.startTime) + "ms " + myData.msg, true);
        else
        {
            // On a mismatch the popped entry is reported and popping continues until the id
            // matches or the stack empties. For example, with scan and scan.bus open,
            // endTimestamp("scan") reports scan.bus as not completed and then logs the time for
            // scan.
            tracer.traceInfo("Failed to complete operation " + myData.id, true);
            if (!performanceData.isEmpty())
                endTimestamp(id);
        }
    }

    private String buildIndent(int size)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < size; i++)
        {
            sb.append(" ");
        }
        return sb.toString();
    }

    public boolean skipEntireBus(int bus)
    {
        // A bus is skipped only when it equals the observer's entire-bus value.
        if (observer.getEntireBus() == bus)
        {
            traceDetail("Skipping entire bus " + bus);
            return true;
        }
        return false;
    }

    public void skippedDevice(int bus, int elem)
    {
        CcnAddress address = new CcnAddress(bus, elem);
        observer.skippedDevice(address);
    }

    public void checkCancelled()
            throws CcnOperationCancelledException
    {
        // Throws instead of returning a flag, so callers stop at the check; the message names the
        // operator captured at construction.
        if (observer.hasCancelled())
            throw new CcnOperationCancelledException("Discovery has been cancelled by operator " + operName);
    }

    void notifyUser(String msg, Object[] args, boolean isKey)
    {
        observer.notifyUser(msg, args, isKey);
    }

    void update(DiscoveredDevice bean)
            throws CJException
    {
        observer.update(bean);
    }

    void updateOnApplyChanges(String msg, DiscoveredDevice changedDevice)
            throws CJException
    {
        observer.updateOnApplyChanges(msg, changedDevice);
    }

    void attempt(int bus, int elem)
    {
        CcnAddress address = new CcnAddress(bus, elem);
        observer.attempt(address);
    }

    DiscoveryObserver startTableDiscovery(String deviceAddress)
    {
        return observer.startTableDiscovery(deviceAddress);
    }

    void failed(int bus, int elem, String message)
    {
        observer.failed(new CcnAddress(bus, elem), message);
    }

    CoreDataSession getSession()
    {
        return sessionTLS.get();
    }

    void resetSession()
    {
        // Closes the calling thread's session and clears its ThreadLocal entry.
        sessionTLS.get().close();
        sessionTLS.remove();
    }

    CoreHWDevice getIntegrator()
    {
        // Resolves the integrator by its stored name in the current thread's session on each call,
        // rather than caching a node.
        return (CoreHWDevice)getSession().getExpectedNode(integrator);
    }

    /**
     * Records the id, message and start time in milliseconds; the private constructor limits
     * creation to the enclosing class.
     */
    public static class TimestampData
    {
        private String id;
        private String msg;
        private long startTime;

        private TimestampData(String id, String msg)
        {
            this.id = id;
            this.msg = msg;
            this.startTime = System.currentTimeMillis();
        }
    }
}
