/*
 * Service request for the CMnet server side; it adds only the event-notification type code 101,
 * which CMnetServerRequestProcessor dispatches on.
 */
package com.callazo.green.comm.cmnet.service;

import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;

public class CMnetServerServiceRequest extends CJServiceRequest
{
    public static final int TYPE_EVENT_NOTIFICATION = 101;

    public CMnetServerServiceRequest(int type, int priority, Object args, CJServiceCallback cb)
    {
        super(type, priority, args, cb);
    }
}
