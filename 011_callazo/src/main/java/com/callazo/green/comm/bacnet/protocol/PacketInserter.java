/*
 * Builds a packet carrying a network number and a source address and hands it, or a raw byte
 * array, to BACnetNetLayer.processIncomingMessage as if it had been received.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;

public class PacketInserter {
  /**
   * Writes header byte 1, a control byte with only its top bit set, then header byte 1 again; the
   * network number goes big-endian into the buffer, and the source is network 0 with the given
   * MAC.
   */
  public static BACnetPacket createIAMRouter(int network, byte[] mac) throws CommException {
    BACnetPacket p = new BACnetPacket();
    p.writeHeaderByte((byte)1);
    p.setSourceAddress(new BACnetAddress(0, mac));
    p.getBuffer().writeBytesFromLong(network, 2, Buffer.Endian.Big);
    byte control = 0;
    control |= 0x80;
    p.writeHeaderByte(control);
    p.writeHeaderByte((byte)1);
    return p;
  }

  public static void simulateIAMRouter(BACnetNetLayer netLayer, int network, byte[] mac) throws CommException {
    try {
      BACnetPacket p = createIAMRouter(network, mac);
      // Writes the network number a second time, so network 222 leaves 00 DE 00 DE in the buffer
      // before dispatch.
      p.getBuffer().writeBytesFromLong(network, 2, Buffer.Endian.Big);
      netLayer.processIncomingMessage(p);
    }
    catch(CommException e) {
      e.addInfo("Could not create IAMROUTER message. ");
      throw e;
    }
  }

  public static void main(String[] args)  {
    byte[] mac = {0x01};
    int network = 222;
    try {
      BACnetPacket p = createIAMRouter(network, mac);
      System.out.println("Resulting packet = " + BACnetDebug.tsByteArray(p.getBuffer().getData(), -1));
    }
    catch(CommException e) {
      System.out.println("Could not create IAMROUTER message. " + e.getMessage());
    }
  }

  public static void insertPacket(byte[] bytes, BACnetNetLayer netLayer, BACnetAddress source) throws CommException {
    BACnetPacket p = new BACnetPacket(bytes, bytes.length);
    p.setSourceAddress(source);
    netLayer.processIncomingMessage(p);
  }
}
