/*
 * Lets callers open and close a connection and then reach its BACnet client service and helper.
 */
package com.callazo.green.comm.connection;

import com.callazo.green.comm.bacnet.protocol.BACnetClientHelper;
import com.callazo.green.serviceframework.Service;

public interface IConnection
{
    public void connect() throws ConnectionException;

    public void disconnect();

    public BACnetClientHelper getHelper();

    public Service getClient();
}
