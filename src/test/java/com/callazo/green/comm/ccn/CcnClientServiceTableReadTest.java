package com.callazo.green.comm.ccn;

import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.common.CJNamedIntValue;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The server core's CcnClientService over the CCN stack's own test data link: it learns the
 * gateway at startup, and the table helpers' requests run on the service's own queue.
 */
public class CcnClientServiceTableReadTest {

    /**
     * Converts each hex string with BACnetDebug.fsDataArray, giving one byte array per string, in
     * the same order.
     */
    static byte[][] bytes(String... hex) {
        byte[][] out = new byte[hex.length][];
        for (int i = 0; i < hex.length; i++)
            out[i] = BACnetDebug.fsDataArray(hex[i]);
        return out;
    }

    /**
     * The stack's test data link answers every mapped request from bus 85 element 1; this one
     * answers from the bus and element the request went to, as a real gateway and its devices do.
     */
    static class AnsweringLink extends CcnDataLinkTest {
        private byte lastBus, lastAddr;

        AnsweringLink(int element) {
            super(element);
        }

        public void send(com.callazo.green.comm.Packet p) {
            // Records where the request went before it is sent, so the reply made for it can carry
            // that bus and element as its source.
            lastBus = ((CcnPacket) p).destBus;
            lastAddr = ((CcnPacket) p).destAddr;
            super.send(p);
        }

        protected com.callazo.green.comm.Packet createIncomingPacket(DataInformation info) {
            // Replaces the bus 85 element 1 source that the base link puts on every reply. Only
            // one pair of fields is kept, so this holds only while one request is outstanding at a
            // time.
            CcnPacket p = (CcnPacket) super.createIncomingPacket(info);
            p.sourceBus = lastBus;
            p.sourceAddr = lastAddr;
            return p;
        }
    }

    @Test
    public void tableBlockIsReadThroughTheService() throws Exception {
        int myNode = 216;
        CcnDataLinkTest link = new AnsweringLink(myNode);
        link.init();
        CcnProtocol protocol = new CcnProtocol(new CJNamedIntValue("timeout", 1000), new CJNamedIntValue("retries", 1));
        protocol.start(link, (byte) myNode);
        // Both the gateway (element 0) and this node map to the node's own address on the test
        // link, so every request lands on the mapped answers.
        protocol.addAddressBinding(new CcnAddressBinding((byte) 0, new byte[]{(byte) myNode}));
        protocol.addAddressBinding(new CcnAddressBinding((byte) myNode, new byte[]{(byte) myNode}));
        // The gateway's device table block 2 (its address 5 on bus 0) and a device's table 0x13 block 1.
        link.initializeMappings(bytes("0b ff ff 02 00 20 01 ", "0b ff ff 01 00 13 01 "),
                bytes("06 00 01 02 05 00 00 ",
                        "06 00 05 01 00 13 48 57 5f 49 4e 30 31 53 01 2b 0f 2b 01 48 01 00 01 00 01 22 03 00 01 06 01 00 01 00 01 90 01 00 01 00 01 00 01 00 01 00 01 "));

        CcnClientService service = new CcnClientService();
        service.setProtocol(protocol);
        service.init("ccn Client", null, null);
        try {
            service.startupService();
            // startupService reads the gateway's device table, so the gateway's address is known
            // before any table is requested.
            assertEquals("gateway address from its device table", 5, service.getGatewayAddress());

            // Bus 85, element 1, table type 19 (0x13), block 1 matches the second mapped request.
            // Only the end of the buffer is compared with that reply's table data.
            CcnBlock block = new CcnServiceHelper(service).readTableBlockByType(85, 1, 19, 1, 1);
            String data = BACnetDebug.tsByteArray(block.getBuffer().getData(), -1);
            assertTrue(data, data.endsWith("48 57 5f 49 4e 30 31 53 01 2b 0f 2b 01 48 01 00 01 00 01 22 03 00 01 06 01 00 01 00 01 90 01 00 01 00 01 00 01 00 01 00 01"));
        } finally {
            service.shutdownService();
            protocol.stop();
        }
    }
}
