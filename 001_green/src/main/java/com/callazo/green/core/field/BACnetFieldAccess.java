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
 * Base for BACnet field access types; the upload operations are not supported and throw.
 */
abstract class BACnetFieldAccess implements FieldAccess
{
	/** Instantiated trace */
	private static final CJTrace trace = new CJTrace(BACnetFieldAccess.class);
	
	/** The FieldDataSession that was used to instantiate this object */
	FieldDataSession fds;
	
    public BACnetFieldAccess(FieldDataSession fds)
    {
    	this.fds = fds;
    }

    @Override
    public void uploadFileDeferred(List accessList, boolean waitForReturn, 
    							   CJServiceRequestMonitor monitor, int priority) 
    	throws CJException
	{
    	// Only the first access in the list goes into the message, so an empty list fails with an
    	// index error before this exception is built.
    	throw new UnsupportedOperationException("Upload File Deferred is not implemented for access type: " +
    											(AccessSpecifier) accessList.get(0));
	}
    
    @Override
    public void uploadCache(AccessSpecifier access, boolean waitForReturn, int priority) 
    	throws CJException
	{
    	throw new UnsupportedOperationException("Upload Cache not implemented for access type: " + access);
	}
    
    /**
     * Not implemented for this access type.
     * 
     * @throws UnsupportedOperationException always
     */
    @Override
    public void uploadCacheDeferred(List accessList, boolean useBatch, 
    								boolean waitForReturn, int priority)
    	throws CJException
    {
    	throw new UnsupportedOperationException("Upload Cache Deferred is not implemented for access type: " + 
    											(AccessSpecifier) accessList.get(0));
    }
    
    /**
     * Get the client service, and write the access through it, optionally waiting
     * for a return.
     * @param conn		the primary connection used for this request
     * @param request	the request that is to be executed
     * @param waitForReturn a boolean that tells this method if it's waiting for the return.
     */
    protected void commandHelper(Connection conn, 
    							 CJServiceRequest request, boolean waitForReturn) throws CJException {
    	CJService service = conn.getClientService();
    	
    	// How long to wait for the request to be processed
    	TuningParameter waitTime = conn.getTuningParameter(TuningParameter.DOSYNC);
    	
    	// If this request is already pending, don't add another to the queue.
    	if (service.exists(request)) {
    		return;
    	} // end if
    	
    	// Wait for return or let the request sit in the queue
    	if (waitForReturn) {
    		if (trace.verbose) {
    			trace.info("Calling doSync() with priority: " + Integer.toString(request.getPriority()));
    		} // end if
    		
    		// Blocks for up to the tuned wait time; otherwise the request is queued and this
    		// returns at once.
    		service.doSyncServiceRequest(request, waitTime);
    	} else {
    		if (trace.verbose) {
    			trace.info("Calling putAsync() with priority: " + Integer.toString(request.getPriority()));
    		} // end if
    		
    		service.putAsyncServiceRequest(request);
    	} // end if    	
    }
}
