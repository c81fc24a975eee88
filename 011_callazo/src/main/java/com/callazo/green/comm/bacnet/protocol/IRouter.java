/*
 * Router contract: its network number and address, plus handlers for who-is-router, port-info and
 * routing-table requests.
 */
package com.callazo.green.comm.bacnet.protocol;

public interface IRouter
{
    public int getNetwork();

    public BACnetAddress getAddress();

    public void processWhoIsRouter(BACnetPacket p);

    public void processRequestRouterPortInfo(BACnetPacket p);

    public void processInitializeRoutingTable(BACnetPacket p);

}
