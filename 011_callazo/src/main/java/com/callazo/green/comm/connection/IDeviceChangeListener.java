/*
 * Callback for code that is told when an RnetHost device changes.
 */
package com.callazo.green.comm.connection;

import com.callazo.green.comm.bacnet.protocol.RnetHost;

public interface IDeviceChangeListener
{
    void deviceChanged(RnetHost rnetHost);
}
