package com.callazo.green.comm.ccn;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.DataLinkTest;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.bacnet.protocol.BACnetAddress;

/**
 * CcnDataLinkTest is a CcnDataLink that implements a subclass of DataLinkTest
 * used to provide loopback to test the packet recieving handing. 
 *
 */
public class CcnDataLinkTest extends DataLinkTest implements CcnDataLink
{

    byte[][] responses;
    byte[][] requests;
    private int myNode;

    public CcnDataLinkTest(int element)
    {
        myNode = element;
    }

    @Override
    protected Packet createPacket(byte[] buffer, int len)
    {
        return new  CcnPacket(new CcnBuffer(buffer, len));
    }

    @Override
    public void send(Packet p)
    {
        super.send(p);
    }

    /**
     * Creates the incoming packet and fills in its CCN addressing from the packet's
     * source and destination addresses.
     *
     * @param newIncoming
     * @return  a decoded packet based on the set of input bytes
     */
    @Override
    protected Packet createIncomingPacket(DataInformation newIncoming)
    {
        // CCN fields are not filled in by the loopback, so they are rebuilt here from the packet's
        // BACnet addresses.
        Packet p = super.createIncomingPacket(newIncoming);

        // fix the addressing which was while loop backed
        if (p instanceof CcnPacket)
        {
            CcnPacket cp = (CcnPacket) p;
            // assume first byte is sub address and the network is the bus
            cp.sourceAddr = cp.getSourceAddress().getMacAddress()[0];
            // The cast needs the address to be a BACnetAddress, as createAddress always makes
            // them.
            cp.sourceBus = (byte) ((BACnetAddress) cp.getSourceAddress()).getNetwork();
            cp.destAddr = cp.getDestinationAddress().getMacAddress()[0];
            cp.destBus = (byte) ((BACnetAddress) cp.getDestinationAddress()).getNetwork();
            cp.pid = (byte) newIncoming.pid;
        }
        return p;
    }

    @Override
    public void start(String name)
    {
        super.start(name);
    }
	  
    public void sendAck(CcnPacket ccnp, byte typeAck, int status ) throws CommException
    {
        // not needed
    }

    protected Address createAddress(int id)
    {
        byte[] mac = new byte[1];
        mac[0] = (byte) id;
        Address addr = new BACnetAddress(0, mac, null);
        return addr;
    }

    protected Address createAddress(int bus, int element)
    {
        byte[] mac = new byte[1];
        mac[0] = (byte) element;
        Address addr = new BACnetAddress(bus, mac, null);

        return addr;
    }

    public int getMyElementNumber()
    {
        return myNode;
    }

    public void initializeMappings(Object[] req, Object[] resp)
    {
        // The two arrays are used as parallel arrays: requests[i] pairs with responses[i], and
        // resp must be at least as long as req.
        requests = (byte[][])req;
        responses = (byte[][])resp;

        DataInformation di = null;
        // Each mapped request goes from bus 0 element 0xD8 to bus 85 element 1.
        Address target = createAddress(85, 1);
        Address myAddress = createAddress(0, 0xD8);

        for (int i = 0; i < req.length; i++)
        {
            di = new DataInformation(myAddress, target, requests[i], responses[i]);

            // Requests with the same key replace one another, so only the last response for a key
            // is kept.
            mapping.put(createKey(requests[i]), di);
        }
    }
}
