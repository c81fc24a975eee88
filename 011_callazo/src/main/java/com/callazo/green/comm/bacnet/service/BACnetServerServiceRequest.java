package com.callazo.green.comm.bacnet.service;

import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;

/**
 * Represents a request to be processed by the MessageService object.
 * 
 */
public class BACnetServerServiceRequest extends CJServiceRequest {
     /**
      * Same number as TYPE_UPLOAD_PROPERTY_VALUE in BACnetServiceRequest, so the two are told
      * apart only by request class.
      */
     public final static int TYPE_EVENT_NOTIFICATION = 101;
    

	public BACnetServerServiceRequest(int type, int priority, Object args, CJServiceCallback cb) {
		super(type, priority, args, cb);
	}
	
}
