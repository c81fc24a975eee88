package com.callazo.green.core.repactions;

import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * <p>Class used by SnmpRA to send SNMP messages</p>
 */

public class SnmpTrap      {
    // Variables.
    private int       snmpVersion = 0;
    /**
     * All of these fields must be set before sendMessage; a null community name, message or
     * address throws there.
     */
    private String    communityName;
    private String    eventMessage;
    private int       specificTrapType;
    private String    enterpriseOID;
    String            ipRecepient;
    private static final CJTrace trace = new CJTrace(SnmpTrap.class);

    /**
     * The local address is cached in a static field on first send and shared by all instances; it
     * must be a 4-byte IPv4 address, since only indexes 0 to 3 are written.
     */
    static public byte[] ipSender;

    // Variable needed for encoding.
    public static byte ASN_SNMP_CODE = 0x30;
    public static byte SNMP_PDU_TRAP_TYPE = (byte)0xa4;
    public static byte INTEGER_TYPE = 2;
    public static byte VAR_BIND_TYPE = 0x30;
    public static byte OBJECT_ID_TYPE = 6;

    public static final int  DEFAULT_SNMP_TRAP_PORT = 162;
    /**
     * The event text is cut to this many characters before encoding, so it always fits a one-byte
     * length.
     */
    public static final int REPORT_MAX_LENGTH = 255;

     // externally accessible stuff
     public final void setEnterpriseNumber(String oid)  {
         enterpriseOID = oid;
     }
     public final void setTrapNumber(int trapNumber){
         specificTrapType = trapNumber;
     }
    public void setCommunityName(String name) {
        communityName = name;
    }

    public void setEventMessage(String message) {
        eventMessage = message;
    }

    public void setIPAddress(String ipAddress) {
        ipRecepient = ipAddress;
    }

    public void sendMessage() throws Exception  {
        try {

            SnmpASNBuffer buffer = new SnmpASNBuffer();
            int encodedMessageLength;
            int firstVarBindingLength;
            int pduBodyLength;
            int pduLength;
            int encodedCommNameLength;
            int msgLength;
            InetAddress iaRecepient;
            byte[] bytesToSend;
            DatagramPacket dp;
            DatagramSocket ds;
            String firstBindingOID;
            int firstBindingOIDLength;

            // port comes from the product setting, with the default trap port as fallback
            int snmpTrapPort;

            if (ipSender == null)            ipSender = InetAddress.getLocalHost().getAddress();
            iaRecepient = InetAddress.getByName(ipRecepient);

            // pretruncate the message here
            if (eventMessage.length() > REPORT_MAX_LENGTH) {
                // Keeps 252 characters plus "...", so the result is exactly 255.
                eventMessage = eventMessage.substring(0, REPORT_MAX_LENGTH - 3) + "...";
            }
            // Calcuating the length of overall Snmp Message
            encodedMessageLength = eventMessage.getBytes().length                     // code for OctetString
                    + buffer.getLengthEncodedSize(eventMessage.getBytes().length) // message's length
                    + 1;                                                         // space for length's size

            // The variable binding's OID is the enterprise OID with ".1" appended.
            firstBindingOID = enterpriseOID + ".1";
            firstBindingOIDLength = buffer.getObjectIDEncodedSize(firstBindingOID);

            // The OID length is written as a single byte later, so this assumes the encoded OID is
            // under 128 bytes.
            firstVarBindingLength = 1                                          // ObjectID type size
                    + 1                                                          // Object ID length size
                    + firstBindingOIDLength                  // Actual OID encoded size
                    + encodedMessageLength;                                      // Message total encoded size

            // VarBind would have two fields, one ObjectID & Other is Message Itself.
            pduBodyLength = firstVarBindingLength
                    + buffer.getLengthEncodedSize(firstVarBindingLength)         // messages first binding size
                    + 1;                                                          // var-bind type say field
            // The fixed 17 covers the bytes written below: the address (6), generic trap (3),
            // specific trap (3), timestamp (3), plus 2 for the enterprise OID's type and length.
            pduLength = pduBodyLength                                                             // body
                    + buffer.getLengthEncodedSize(pduBodyLength)                 // body's size
                    + 1                                                         // PDU Size say field
                    + 17                                                        // Max size of other encoded field
                    + buffer.getObjectIDEncodedSize(enterpriseOID); // Enterprise's OID

            // String with pre and post length info.
            encodedCommNameLength = communityName.getBytes().length + 2;

            //This is the total length of the SNMP Message.
            msgLength = pduLength                          // PDU Part
                    + buffer.getLengthEncodedSize(pduLength)     // Its size say field
                    + 1                                          // PDU Type field size
                    + encodedCommNameLength                      // String with extras
                    + 3;                                         // Integer with extras.

            // OverAll Message
            buffer.writeByte(ASN_SNMP_CODE);                             // SNMP CODE
            // The lengths computed above must match the bytes written below exactly; a change to
            // either side must be mirrored in the other.
            buffer.encodeLength(msgLength);                              // ALL SNMP Encoded Size
            buffer.encodeInteger(snmpVersion);                 // version
            buffer.encodeString(communityName);                        // Community Name

            // Now pdu part
            buffer.writeByte(SNMP_PDU_TRAP_TYPE);                        // PDU Type ...
            buffer.encodeLength(pduLength);                             // PDU Size

            // Now for enterprise number's ObjectID
            buffer.writeByte(OBJECT_ID_TYPE);                           // OBJECTID TYPE

            // Object ID Size
            buffer.writeByte(((byte)buffer.getObjectIDEncodedSize(enterpriseOID)));
            buffer.encodeObjectID(enterpriseOID);

            buffer.writeByte((byte)0x40);                               // NETWORK ADDRESS OID TYPE
            buffer.writeByte((byte)0x04);                               // LENGTH
            buffer.writeByte(ipSender[0]);                             // IP ADDRESS
            buffer.writeByte(ipSender[1]);
            buffer.writeByte(ipSender[2]);
            buffer.writeByte(ipSender[3]);

            buffer.writeByte(INTEGER_TYPE);                             // INTEGER TYPE
            buffer.writeByte((byte)0x01);                               // LENGTH
            buffer.writeByte((byte)0x06);                               // GENERIC TRAP TYPE

            // Integer Type Specific trap numbers.
            buffer.writeByte(INTEGER_TYPE);                             // INTEGER TYPE
            buffer.writeByte((byte)0x01);                               // LENGTH
            // Only the low byte of the trap number is sent, so 300 goes out as 44.
            buffer.writeByte((byte)specificTrapType);                   // Enterprise or Specific Trap Type

            buffer.writeByte((byte)0x43);                               // TIMESTAMP
            buffer.writeByte((byte)0x01);                               // LENGTH
            // The uptime is always sent as 0 ticks.
            buffer.writeByte((byte)0x00);                               // TIME_TICKS

            // Now that the PDU header is done, we will encode our message
            buffer.writeByte(VAR_BIND_TYPE);                             // VARBIND SEQUENCE
            buffer.encodeLength(pduBodyLength);                         // LENGTH

            buffer.writeByte(VAR_BIND_TYPE);                             // VARBIND SEQUENCE
            buffer.encodeLength(firstVarBindingLength);                 // LENGTH

            buffer.writeByte(OBJECT_ID_TYPE);                           // OBJECT ID
            buffer.writeByte((byte)firstBindingOIDLength);                    // LENGTH
            buffer.encodeObjectID(firstBindingOID);                          // ENCODED
            buffer.encodeString(eventMessage);    //MSG STRING

            // Now Send the message
            bytesToSend = buffer.prepareToSend();

            // A value of -1 means the product setting is absent, and the default port 162 is used.
            snmpTrapPort = CJProduct.getIntProperty("snmp.trap.port", -1);

            if (snmpTrapPort == -1) {
                snmpTrapPort = DEFAULT_SNMP_TRAP_PORT;
            }
            if (trace.verbose) {
                trace.info("Sending SNMP Trap on port: " + snmpTrapPort + ". Size of SNMP Message to send: " + bytesToSend.length);
            }
            dp = new DatagramPacket(bytesToSend, bytesToSend.length, iaRecepient,
                    snmpTrapPort);


            // sending the UDP Packet finally

            // Create the socket
            ds = new DatagramSocket();

            // errors are handled at the calling level
            try {
                // The socket is closed even if the send fails; the exception still reaches SnmpRA,
                // which counts it as that trap's failure.
                ds.send(dp);                                            // can throw IOException
            } finally {
                ds.close();
            }
            //  trace this action
            if (trace.general) {
                trace.info("Sent SNMP Trap to :" + iaRecepient.getHostName());
            }
        } catch (Exception ex) {
            throw ex;
        }
    } // sendMessage()
}								// CLASS
