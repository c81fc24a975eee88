/*
 * Receives stack events: each stackEvent call passes one of the codes below, 1 through 9, as
 * eventType, with an eventData object whose content depends on the event and is not fixed here.
 */
package com.callazo.green.comm;

import java.util.EventListener;

public interface StackListener extends EventListener {

    public static final int I_COULD_BE_ROUTER     = 0x01;
    public static final int I_AM_ROUTER           = 0x02;
    public static final int REJECT_MESSAGE        = 0x03;
    public static final int SL_CONNECTED          = 0x04;
    public static final int SL_DISCONNECTED       = 0x05;
    public static final int ROUTE_TABLE           = 0x06;
    public static final int I_AM                  = 0x07;
    public static final int RESPONSE_ROUTER_PORT_INFO = 0x08;
    public static final int I_HAVE                = 0x09;

    public void stackEvent( int eventType, Object eventData );

}
