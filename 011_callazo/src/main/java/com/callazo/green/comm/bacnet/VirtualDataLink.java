/*
 * Exposes a data link's receive and transmit queues, its address and traffic capture registration.
 */
package com.callazo.green.comm.bacnet;

import com.callazo.green.comm.Address;

public interface VirtualDataLink
{
    VDLQueue getReceiveQueue();

    VDLQueue getTransmitQueue();

    Address getAddress();

    void registerCapture(ITrafficWatcher watcher);
}
