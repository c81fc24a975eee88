package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJException;

/**
 * InvalidGCPNodeException gets thrown when a GCP node is not valid.
 */
public class InvalidGCPNodeException extends CJException{
	
	/** 
	 * Constructs a new InvalidGCPNodeException
	 * @param reason - describes the reason for the failure
	 */
	public InvalidGCPNodeException(String reason){
		// Reason text is passed unchanged to CJException.
		super(reason);
	}
}
