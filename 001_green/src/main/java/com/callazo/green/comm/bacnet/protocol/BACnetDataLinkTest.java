package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.Address;
import com.callazo.green.comm.DataLinkTest;
import com.callazo.green.comm.Packet;
import com.callazo.green.comm.bacnet.BACnetDataLink;
import com.callazo.green.comm.bacnet.BACnetProtocol;

/**
 * Integration Test class for the BACnet data link level.
 * @see com.callazo.green.comm.DataLinkTest
 */
public class BACnetDataLinkTest extends DataLinkTest implements BACnetDataLink {

    Address myAddress = new BACnetAddress(0,null);

    protected Packet createPacket(byte[] buf, int len) {
        return new BACnetPacket(buf,len);
    }
    
    public void send(BACnetPacket packet) {
        super.send(packet);
    }

    /**
     * Hack to fit the new interface where the protocol is passed into
     * the mediaServer which talks to the datalink.  The DatalinkTest
     * doesn't need the protocol for anything so just pass on to super's
     * start.
     * 
     * @param serial name of com port
     * @param unused
     */
    public void start(String serial, BACnetProtocol unused) {
        super.start(serial);
    }

    /**
     *  This data link is never a half router.
     *
     * @return false
     */
    public boolean isHalfRouter() {
        return false;
    }

    /** build a BACnet address. */
    protected Address createAddress(int network) {
        byte[] x = new byte[1];
        x[0] = (byte) network;
        Address a = new BACnetAddress(0, x, null);
        return a;
    }

    public void DL_CONNECT_request() {
    }

    public void DL_DISCONNECT_request() {
    }

    byte[][] requests;
    byte[][] responses;

    /**
     * req and resp must really hold byte[] elements, and resp must be at least as long as req;
     * entry i of one pairs with entry i of the other. Entries are keyed by request bytes, so for
     * duplicate requests the later mapping replaces the earlier one. Every mapping uses local MAC
     * 0x63 and target MAC 0x3.
     */
    public void initializeMappings(Object[] req, Object[] resp) {
        requests = (byte[][])req;
        responses = (byte[][])resp;
        DataInformation di = null;
        Address target = createAddress(0x3);
        Address myAddress = createAddress(0x63);
        for (int i = 0; i < req.length; i++) {
            di = new DataInformation(myAddress, target, requests[i], responses[i]);
            mapping.put(createKey(requests[i]), di);
        }
    }
}
