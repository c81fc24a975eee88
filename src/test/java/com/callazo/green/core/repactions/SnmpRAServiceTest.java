package com.callazo.green.core.repactions;

import com.callazo.green.common.CJProduct;
import com.callazo.green.core.services.RunmodeItems;
import com.callazo.green.core.services.ServiceTestSystems;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The SNMP action (service.snmpra) sends an SNMPv1 trap with the alarm's text, under the product's
 * enterprise OID, to a listener on loopback (the port from snmp.trap.port); its item is refused
 * without a licence and the action is started behind that gate.
 */
public class SnmpRAServiceTest
{
    private static DatagramSocket listener;

    @BeforeClass
    public static void startServices() throws Exception
    {
        // Bound before the system opens so its port can be put in snmp.trap.port ahead of the
        // action starting.
        listener = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        // With a 5 s timeout, receive throws instead of hanging when no trap arrives.
        listener.setSoTimeout(5000);
        CJProduct.setProperty("snmp.trap.port", Integer.toString(listener.getLocalPort()));
        ServiceTestSystems.open("snmpsys");
        assertNotNull(RunmodeItems.startService("service.eventmanager"));
        assertNull("started without a licence", RunmodeItems.startService("service.snmpra"));
        RunmodeItems.startBehindGate("service.snmpra");
        Map<String, String> parameters = new LinkedHashMap<String, String>();
        // Stored as STRING, since only "true" and "false" become BOOLEAN.
        parameters.put("trap_number", "7");
        // Entries with "service1/" go under one parameter group named service1.
        parameters.put("service1/enable", "true");
        parameters.put("service1/network_address", "127.0.0.1");
        parameters.put("service1/community_name", "sitetraps");
        RANotifications.add("/trees/geographic", "SnmpRA", "$to_state$: $short_text$", parameters);
    }

    @AfterClass
    public static void stopServices() throws Exception
    {
        RunmodeItems.stopService("service.snmpra");
        RunmodeItems.stopService("service.eventmanager");
        ServiceTestSystems.close();
        // Resets the property after the services have stopped, before the listener closes.
        CJProduct.setProperty("snmp.trap.port", "-1");
        listener.close();
    }

    @Test
    public void alarmIsSentAsATrap() throws Exception
    {
        List actions = RANotifications.raiseAndForceNormal("Pump 4 overload", "dave");
        CoreRARecord action = (CoreRARecord) actions.get(0);
        assertEquals(action.getStatusText(), CoreRARecord.RA_COMPLETED, action.getStatusCode());

        // A 1500-byte buffer; a longer datagram would be cut to that size.
        DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
        listener.receive(packet);
        byte[] trap = java.util.Arrays.copyOf(packet.getData(), packet.getLength());
        // SEQUENCE { INTEGER version 0 (SNMPv1), OCTET STRING community, Trap-PDU [4] ... }
        assertEquals(0x30, trap[0] & 0xff);
        // BER length. With the high bit clear, the octet is the length itself. Otherwise its low
        // bits count the length octets that follow: 0x82 puts the content at index 4.
        int at = trap[1] < 0 ? 2 + (trap[1] & 0x7f) : 2;
        assertEquals(0x02, trap[at]);
        // INTEGER of length 1 with value 0.
        assertEquals(1, trap[at + 1]);
        assertEquals(0, trap[at + 2]);
        assertEquals(0x04, trap[at + 3]);
        // The community's length is read as one octet, which fits "sitetraps" (9).
        assertEquals("sitetraps", new String(trap, at + 5, trap[at + 4], StandardCharsets.US_ASCII));
        // The PDU follows the community: at + 5 + 9.
        int pdu = at + 5 + trap[at + 4];
        assertEquals(0xa4, trap[pdu] & 0xff);
        // the message's length (0x82: two octets) covers the whole datagram
        assertEquals(trap.length, at + (trap[1] < 0 ? (trap[2] & 0xff) << 8 | trap[3] & 0xff : trap[1]));
        // the PDU's enterprise OID, decoded as a receiver does: 40*X+Y, then base-128 sub-identifiers
        int oid = pdu + (trap[pdu + 1] < 0 ? 2 + (trap[pdu + 1] & 0x7f) : 2);
        assertEquals(0x06, trap[oid]);
        // The first octet holds the first two arcs. 43, for example, gives 43 / 40 = 1 and 43 % 40
        // = 3, so "1.3".
        StringBuilder enterprise = new StringBuilder(trap[oid + 2] / 40 + "." + trap[oid + 2] % 40);
        // The loop runs to the end of the OID's contents, oid + 2 + its length octet.
        for (int i = oid + 3, arc = 0; i < oid + 2 + trap[oid + 1]; i++)
        {
            // A set high bit means more octets follow. Seven bits are taken from each, so 0x81
            // 0x00 gives 128.
            arc = arc << 7 | trap[i] & 0x7f;
            if (trap[i] >= 0)
            {
                enterprise.append('.').append(arc);
                arc = 0;
            }
        }
        assertEquals("1.3.6.1.4.1.7061", enterprise.toString());
        // ISO-8859-1 maps each byte to one char, so the binary datagram can be searched as text.
        String text = new String(trap, StandardCharsets.ISO_8859_1);
        assertTrue(text, text.contains("NORMAL: Alarm was forced to NORMAL by operator dave"));
    }
}
