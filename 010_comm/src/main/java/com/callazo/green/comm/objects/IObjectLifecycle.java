/*
 * Start hook that takes a BACnet server, plus a stop hook.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.bacnet.protocol.BACnetServer;

public interface IObjectLifecycle
{
	public void start(BACnetServer server);
	public void stop();
}
