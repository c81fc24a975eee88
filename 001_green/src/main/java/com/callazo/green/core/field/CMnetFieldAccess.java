package com.callazo.green.core.field;

import com.callazo.green.comm.TuningParameter;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.CJServiceRequestMonitor;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.AccessSpecifier;

import java.util.List;

/**
 * Base CMnet access. The upload variants throw UnsupportedOperationException unless a subclass
 * overrides them.
 */
abstract class CMnetFieldAccess implements FieldAccess {
    private static final CJTrace trace = new CJTrace(CMnetFieldAccess.class);

    protected FieldDataSession fds;

    public CMnetFieldAccess(FieldDataSession fds){
        this.fds = fds;
    }

    /**
     * The default implementation of upload will simply throw an Unsupported operation exception. This
     * allows derived classes to only implement thereown protocol
     *
     * @param accessList List of access specifiers
     * @param offset Offset of the file we need to read
     * @param size Size of the file we need to read
     * @param priority Priority to set this at in service request
     * @throws CJException Thrown if there is a semantic error with the data
     */
    public void uploadFileDeferred(List accessList, int offset, int size, boolean waitForReturn, CJServiceRequestMonitor monitor, int priority) throws CJException{
        // This reads element 0 only for the message, so an empty list throws
        // IndexOutOfBoundsException instead.
        throw new UnsupportedOperationException("Upload File Deferred is not implemented for access type: " + (AccessSpecifier)accessList.get(0));
    }

    /**
     * The default implementation of upload will simply throw an Unsupported operation exception. This
     * allows derived classes to only implement thereown protocol
     *
     * @param access Access specifier to upload cache on
     * @param priority Priority to set this at in service request
     * @throws CJException Thrown if there is a semantic error with the data
     */
    public void uploadCache(AccessSpecifier access, boolean waitForReturn, int priority) throws CJException{
        throw new UnsupportedOperationException("Upload Cache not implemented for access type: " + access);
    }

    /**
     * The default implementation of upload will simply throw an Unsupported operation exception. This
     * allows derived classes to only implement their own protocol
     *
     * @param accessList List of accesses to upload cache on
     * @param useBatch Flag indicating if batching is to be applied
     * @param priority Priority to set this at in service request
     * @throws CJException Thrown if there is a semantic error with the data
     */
    public void uploadCacheDeferred(List accessList, boolean useBatch, boolean waitForReturn, int priority) throws CJException{
        throw new UnsupportedOperationException("Upload Cache Deferred is not implemented for access type: " + (AccessSpecifier)accessList.get(0));
    }

    /**
     * Helper function that will allow the do the common part of putting the ServiceRequest
     * through as either a Sync or Async call.
     * @param conn
     * @param request
     * @param waitForReturn
     * @throws CJException
     */
    protected void commandHelper(Connection conn, CJServiceRequest request, boolean waitForReturn) throws CJException{
        CJService service = conn.getClientService();
        // A request the service already holds is not queued again, and with waitForReturn set this
        // returns without waiting for it.
        if (service.exists(request)){
            return;
        }
        if (waitForReturn){
            // The synchronous wait is bounded by the connection's DOSYNC tuning parameter.
            TuningParameter waitTime = conn.getTuningParameter(TuningParameter.DOSYNC);
            if (trace.verbose){
                trace.info("Calling doSync() with priority: " + Integer.toString(request.getPriority()));
            }
            service.doSyncServiceRequest(request, waitTime);
        } else {
            if (trace.verbose){
                trace.info("Calling putAsync() with priority: " + Integer.toString(request.getPriority()));
            }
            service.putAsyncServiceRequest(request);
        }
    }
}
