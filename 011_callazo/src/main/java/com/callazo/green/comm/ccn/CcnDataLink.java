/*
 * A contract for the link that carries CCN packets: it sends packets and acknowledgements, polls a
 * queue for incoming packets, reports its address and element number, and is initialised, started
 * and closed by its owner.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.Packet;

public interface CcnDataLink
{

	public abstract void send(Packet packet);

	public abstract void close();

	public abstract Address getAddress();

	public abstract int getMyElementNumber();

	public abstract void sendAck(CcnPacket packet, byte code, int i) throws CommException;

	public abstract Packet checkQueue(int i);

	public abstract void start(String name);

	public abstract void init() throws CommException;

	public abstract boolean isAlive();

}
