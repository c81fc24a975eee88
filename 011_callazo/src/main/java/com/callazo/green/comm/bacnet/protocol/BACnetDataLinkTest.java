/*
 * Test data link that answers BACnet requests from canned request/response byte pairs, stored in
 * the inherited mapping under createKey of each request; send and start pass straight through to
 * the parent.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.DataLinkTest;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;

public class BACnetDataLinkTest extends DataLinkTest implements BACnetDataLink
{
    Address myAddress = new BACnetAddress( 0, null );

    byte[][] requests,responses;
    
    protected Packet createPacket(byte[] buffer, int len)
    {
        return new BACnetPacket( buffer, len );
    }


    public void send(BACnetPacket p)
    {
        super.send( p );
    }

    public void start(String portIdentifier, BACnetProtocol unused)
    {
        super.start(portIdentifier);
    }

    public boolean isHalfRouter()
    {
        return false;
    }
    
    

    /**
     * Builds a one-byte MAC on network 0; id is cast to byte, so 99 gives 0x63 and values above
     * 255 wrap.
     */
    protected Address createAddress(int id)
    {
        byte[] mac = new byte[1];
        mac[0] = (byte) id;
        Address addr = new BACnetAddress( 0, mac, null );
        return addr;
    }
    
    public void DL_CONNECT_request()
    {

    }

    public void DL_DISCONNECT_request()
    {

    }

    /**
     * req and resp must be byte[][] arrays, and resp must be at least as long as req, or the cast
     * or the indexing throws.
     */
    public void initializeMappings(Object[] req, Object[] resp)
    {
        requests = (byte[][]) req;
        responses = (byte[][]) resp;


        DataInformation di = null;  // request packet plus expected response packet
        Address target = createAddress( 3 ); //fake MAC
        // This local shadows the field, so the field keeps its initial address.
        Address myAddress = createAddress( 99 );  // fake CJ MAC address

        // create a mapping of requests/responses (both unwrapped data frames)
        for (int i = 0; i < req.length; i++)
        {
            di = new DataInformation( myAddress, target, requests[i], responses[i] );
            mapping.put( createKey( requests[i] ), di );
        }
    }
}
