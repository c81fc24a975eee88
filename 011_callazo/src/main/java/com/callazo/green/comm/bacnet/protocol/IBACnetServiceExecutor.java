/*
 * Single-method contract each service handler implements to process a received packet.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.CommException;

public interface IBACnetServiceExecutor
{
    public abstract void execute(BACnetServer server, BACnetPacket p) throws CommException;
}
