package com.callazo.green.comm;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.serviceframework.Service;

/**
 * This is a general utilities class for services and anyone using the daemon framework
 * services.
 * 
 *
 */
public class ServiceUtility {
	
	/**
	 * This method reads the system-status property of the specified device.  It can
	 * accept a string that is formated in the typical BACnet address convention.
	 * 
	 * @param service
	 * @param devid
	 * @param objid
	 * @param doSyncTimeout
	 * @return int i.e. the value from the system-status property
	 * @throws CJException
	 */
	public static int checkSystemStatus( Service service, String devid, String objid,
	                                     CJNamedIntValue doSyncTimeout ) throws CJException
	{
	    // Reads property 112 of object 8:-1 on devid, with -1 for the remaining arguments.
	    BACnetPropertyContainer container =     new BACnetPropertyContainer( devid, "8:-1", 112, -1, -1 );
	    // 101 and 20 are passed to BACnetServiceRequest as given.
	    BACnetServiceRequest request      =     new BACnetServiceRequest( BACnetServiceRequest.TYPE_UPLOAD_PROPERTY_VALUE, CJServiceRequest.PRIORITY_NORMAL, container, null );
	    
	    try
	    {
	        service.doSyncRequest( request, doSyncTimeout );
	    }
	    catch ( CJException e )
	    {
	        e.addInfo( "Failed to check system status of " + devid );
	        // The original exception is rethrown with the device id added.
	        throw e;
	    }
	    
	    ASNBuffer buffer = (ASNBuffer)((BACnetPropertyContainer)request.getArgs()).getBuffer();
	    
	    int nvalue = -1;
	    try {
	    	// The value may be encoded as either enumerated or unsigned. The second decode is
	    	// tried only if the first throws, and a failure there propagates.
	    	nvalue = buffer.decodeEnumerated( -1 );
	    }
	    catch ( CJException e ) {
	    	nvalue = buffer.decodeUnsigned( -1 );
	    }
	    
	    return nvalue;
	}

//------------------------------------------------------------------------------------
// Read the system status property of the given device.
//------------------------------------------------------------------------------------
    public static int checkSystemStatus(CJService service, String devid,
                                        String objid,
                                        CJNamedIntValue doSyncTimeout)
            throws CJException
    {
        // property 112 is the system status
        BACnetPropertyContainer container
                = new BACnetPropertyContainer(devid, "8:-1", 112, -1, -1);

        // The request reuses the container, whose buffer holds the response once the call returns.
        BACnetServiceRequest request =
                new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_PROPERTY_VALUE,
                        CJServiceRequest.PRIORITY_NORMAL,
                        container,
                        null);
        try
        {
            service.doSyncServiceRequest(request, doSyncTimeout);
        }
        catch (CJException e)
        {
            e.addInfo("Failed to check system status of " + devid);
            // The same exception is rethrown with the device id added, so callers still see the
            // original failure.
            throw e;
        }

        ASNBuffer buffer = (ASNBuffer)(((BACnetPropertyContainer)request.getArgs()).getBuffer());

        //------------------------------------------------------------------------------------
        // We will get an enumerated in the response but some devices could give an
        // unsigned instead.  The enumerated decode throws an exception if the value
        // is not in that format, in which case it is decoded as an unsigned.
        //------------------------------------------------------------------------------------
        int nvalue = -1;
        try
        {
            nvalue = buffer.decodeEnumerated(-1);
        }
        catch (CJException e)
        {
            // Maybe it was an unsigned
            nvalue = buffer.decodeUnsigned(-1);
        }
        return nvalue;
    }
}
