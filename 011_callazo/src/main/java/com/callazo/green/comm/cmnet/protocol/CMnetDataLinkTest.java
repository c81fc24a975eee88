/*
 * Debug data link that answers packets from fixed request and response strings, not from a
 * network. initializeMappings turns each request/response pair into an entry sent from station 99
 * to station 3 and stores it under a key made from the request bytes. The base test link uses
 * those entries; this class supplies CMnet packets and one-byte CMnet addresses.
 */
package com.callazo.green.comm.cmnet.protocol;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.DataLinkTest;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.cmnet.CMnetDataLink;

/**
 * The CMnetDataLinkTest is the datalink for simple debugging.
 *
 */
public class CMnetDataLinkTest extends DataLinkTest implements CMnetDataLink
{
    String[] requests;
    String[] responses;

	public void start(String name)
	{
		super.start(name);
	}

	protected Address createAddress(int id)
	{
		byte[] mac = new byte[1];
		// The id becomes the only address byte, so 3 gives {3}, and ids above 255 keep only their
		// low eight bits.
		mac[0] = (byte)id;
		Address addr = new CMnetAddress("", mac);
		return addr;
	}

	protected Packet createPacket(byte[] existingBuffer, int length)
	{
		return(new CMnetPacket(existingBuffer, length));
	}

	public void initializeMappings(Object[] req, Object[] resp)
	{
        // Both arrays must hold Strings, and responses must have at least as many entries as
        // requests, because it is read at the same index.
        requests = (String[])req;
        responses=(String[])resp;
		DataInformation di = null;
		Address target = createAddress(3);
		Address myAddress = createAddress(99);

        for (int i=0; i<requests.length; i++)
        {
		    di = new DataInformation(myAddress, target, requests[i].getBytes(),
                                        responses[i].getBytes());
		    mapping.put(createKey(requests[i].getBytes()),di);
        }
	}

    protected String debugDump(Packet p)
    {
        StringBuffer sb = new StringBuffer();
        sb.append(new String(p.getData()));
        return sb.toString();
    }

    public void send(CMnetPacket p)
    {
        super.send(p);
    }

}
