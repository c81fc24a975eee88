/*
 * Service request for event operations: the constructor passes type, priority, arguments and
 * callback unchanged to CJServiceRequest. The class also defines the event request type codes from
 * 101 to 114. getRequestString turns a code into its name, for example 103 into
 * "EVENT_ACKNOWLEDGE", and has a fallback for codes it does not know.
 */
package com.callazo.green.core.event;

import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;

public class EventServiceRequest extends CJServiceRequest
{
    // request types
    public static final int TYPE_EVENT_LOG               = 101;
    public static final int TYPE_EVENT_CORE              = 102;
    public static final int TYPE_EVENT_ACKNOWLEDGE       = 103;
    public static final int TYPE_EVENT_DELETE            = 104;
    public static final int TYPE_EVENT_FORCENORMAL       = 105;
    /**
     * The numbering skips 106 and 110, so those codes fall through to the fallback in
     * getRequestString.
     */
    public static final int TYPE_EVENT_AUTODELETE        = 107;
    public static final int TYPE_EVENT_DELETEALL         = 108;
    public static final int TYPE_EVENT_DELETEALLCLOSED   = 109;
    public static final int TYPE_EVENT_ACKNOWLEDGEALL    = 111;        
    public static final int TYPE_EVENT_DELETEALLSYSTEM   = 112;
    public static final int TYPE_EVENT_LOADAUTODELETE    = 113;
    public static final int TYPE_EVENT_LAUNCHACTIVERAS   = 114;
    
    public EventServiceRequest( int type, int priority, Object args, CJServiceCallback cb )
    {
        // Adds no state of its own; type and priority are interpreted only by CJServiceRequest and
        // its callers.
        super( type, priority, args, cb );
    }

    public static String getRequestString( int nRequest )
    {
        // Each listed case returns, so no case falls through into the next one.
        switch( nRequest )
        {
            case TYPE_EVENT_LOG:
                return "EVENT_LOG";
            case TYPE_EVENT_CORE:
                return "EVENT_CORE";
            case TYPE_EVENT_ACKNOWLEDGE:
                return "EVENT_ACKNOWLEDGE";
            case TYPE_EVENT_DELETE:
                return "EVENT_DELETE";
            case TYPE_EVENT_FORCENORMAL:
                return "EVENT_FORCENORMAL";
                
            case TYPE_EVENT_AUTODELETE:
                return "EVENT_AUTODELETE";
            
            case TYPE_EVENT_DELETEALL:
            	return "EVENT_DELETEALL";
            
            case TYPE_EVENT_DELETEALLCLOSED:
            	return "EVENT_DELETEALLCLOSED";
            
            case TYPE_EVENT_ACKNOWLEDGEALL:
            	return "EVENT_ACKNOWLEDGEALL";
            	
            case TYPE_EVENT_DELETEALLSYSTEM:
            	return "EVENT_DELETEALLSYSTEM";
            	
            case TYPE_EVENT_LOADAUTODELETE:
                return "EVENT_LOADAUTODELETE";
                
            case TYPE_EVENT_LAUNCHACTIVERAS:
                return "EVENT_LAUNCHACTIVERAS";

        }
				// Reached for any code without a case, for example 106 gives "Other: 106" and -1
				// gives "Other: -1".
				return "Other: " + Integer.toString(nRequest);
    }
}
