/*
 * Wraps a service request with a type code; the private-transfer consumer sends one with
 * TYPE_MESSAGE, normal priority, the received packet as args, and a null callback.
 */
package com.callazo.green.core.comm.proxy;

import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;

public class HttpProxyRequest
    extends CJServiceRequest
{
    public static final int TYPE_MESSAGE = 101;
    public static final int TYPE_ACK     = 102;


    /**
     * All four arguments pass unchanged to CJServiceRequest, and type is not checked against the
     * two codes here.
     */
    public HttpProxyRequest( int type, int priority, Object args, CJServiceCallback cb )
    {
        super( type, priority, args, cb );
    } /* HttpProxyRequest() */

} /* class HttpProxyRequest */
