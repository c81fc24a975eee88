/*
 * Builds and parses point-to-point serial frames: a two-byte preamble, a frame type, a two-byte
 * big-endian data length and a one-byte header CRC, then for non-empty frames the data and a
 * two-byte data CRC. Outgoing frames come from the static factory methods and are serialized by
 * getBytes, which computes both CRCs. Incoming frames are read in two steps, loadPacketHeader and
 * then loadPacketData on the returned object. After that, isReceivedHeaderValid and
 * isReceivedDataValid recompute the CRCs from the loaded fields. The remaining helpers sort frame
 * types into data, ack and nak families, DATA0 or DATA1 sequence, and XON or XOFF state.
 */
package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.RingBuffer;
import com.callazo.green.comm.RingBufferException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;

public class PTPPacket extends BACnetPacket {
  private static final CJTrace trace = new CJTrace(PTPPacket.class);
  public final static byte preamble1 = 0x55;
  public final static byte preamble2 = (byte)0xFF;
  /**
   * Counts the two preamble bytes, the frame type, the two length bytes and the header CRC; frames
   * with data add dataLength plus two CRC bytes.
   */
  public final static int PTPPacket_Header_Size = 6;
  public final static byte HEARTBEAT_XOFF = 0;
  public final static byte HEARTBEAT_XON = 1;
  public final static byte DATA0 = 2;
  public final static byte DATA1 = 3;
  public final static byte DATA0_ACK_XOFF = 4;
  public final static byte DATA1_ACK_XOFF = 5;
  public final static byte DATA0_ACK_XON = 6;
  public final static byte DATA1_ACK_XON = 7;
  public final static byte DATA0_NAK_XOFF = 8;
  public final static byte DATA1_NAK_XOFF = 9;
  public final static byte DATA0_NAK_XON = 10;
  public final static byte DATA1_NAK_XON = 11;
  public final static byte CONNECT_REQ = 12;
  public final static byte CONNECT_RESP = 13;
  public final static byte DISCONNECT_REQ = 14;
  public final static byte DISCONNECT_RESP = 15;
  public final static byte TEST_REQ = 20;
  public final static byte TEST_RESP = 21;
  public static final int XOFF = 0;
  public static final int XON = 1;

  byte frameType;
  int dataLength;
  byte headerCRC8;
  /**
   * The received data CRC bytes in wire order, low byte first; set by loadPacketData and required
   * by isReceivedDataValid.
   */
  byte[] dataCRC16;
  boolean complete = false;

  /**
   * Filled by the first getBytes call and returned as is afterwards, so later changes to
   * frameType, dataLength or the buffer do not reach the frame.
   */
  private byte[] completePacketData = null;

  /**
   * dataLength comes from length, not data.length, and decides how many buffer bytes getBytes
   * frames and checksums.
   */
  public PTPPacket(byte[] data, int length) {
    super(data, length);
    dataLength = length;
  }

  public PTPPacket() {
  }

  /**
   * Reads the four header bytes that follow the preamble in the getBytes layout; the preamble
   * itself is not read here, and the data stays in the ring buffer for loadPacketData.
   */
  public static PTPPacket loadPacketHeader(RingBuffer ringBuffer) throws RingBufferException {
    PTPPacket packet = new PTPPacket();
    packet.frameType = ringBuffer.getByte();

    //data length is sent high byte first
    int high = ringBuffer.getByte() & 0xFF;
    int low = ringBuffer.getByte() & 0xFF;
    // Masking before the shift stops sign extension; high 0x01 and low 0x2C give 256 + 44 = 300.
    packet.dataLength = (high << 8) | low;

    packet.headerCRC8 = ringBuffer.getByte();

    return packet;
  }

  protected String getPassword() {
    byte[] data = getBuffer().getData();

    return new String(data);
  }

  public byte[] getBytes() {
    byte[] data = getBuffer().getData();
    int size = 0;
    // No buffer data or a length of zero or less sends the six header bytes alone.
    if(data == null || dataLength <= 0) {
      size = 0;
    }
    else {
      size = dataLength + 2; //data plus the two CRC bytes
    }

    if(completePacketData != null) return completePacketData;

    // For example, dataLength 10 gives 6 + 10 + 2 = 18 bytes.
    completePacketData = new byte[PTPPacket_Header_Size + size];
    int offset = 0;

    completePacketData[offset++] = preamble1;
    completePacketData[offset++] = preamble2;
    completePacketData[offset++] = frameType;

    //data length is sent high byte first
    completePacketData[offset++] = (byte)((dataLength >> 8) & 0xFF);
    completePacketData[offset++] = (byte)(dataLength & 0xFF);

    completePacketData[offset++] = calcHeaderCRC();

    if(size > 0) {
      // The CRC is seeded with 0xFFFF and updated as each byte is copied, so one pass both copies
      // and checksums.
      int dataCRC = 0xFFFF;
      for(int i = 0; i < dataLength; i++) {
        completePacketData[offset++] = data[i];
        dataCRC = calcDataCRCHelper(data[i], dataCRC);
      }

      //append the ones' complement of the data CRC, low byte first
      short onesCompliment = (short)(dataCRC ^ 0xFFFF);
      // The masks split the 16 bits so the low byte goes out first, the order isReceivedDataValid
      // reads them back in.
      byte lsb = (byte)(onesCompliment & 0xFF);
      byte msb = (byte)((onesCompliment >> 8) & 0xFF);
      completePacketData[offset++] = lsb;
      completePacketData[offset++] = msb;
    }

    return completePacketData;
  }

  /**
   * Must follow loadPacketHeader on the same object: the header's dataLength decides how many
   * bytes are taken as data before the next two are kept as the CRC.
   */
  public void loadPacketData(RingBuffer ringBuffer) throws RingBufferException {
    // this contains the bacnet apdu data and we save the whole thing as an ASNbuffer,
    // as that's the formatting used by the bacnet world
    byte[] data = ringBuffer.getData(dataLength);
    super.setBuffer(new ASNBuffer(data));

    dataCRC16 = new byte[2];
    dataCRC16[0] = ringBuffer.getByte();
    dataCRC16[1] = ringBuffer.getByte();
  }

  /**
   * Recomputes the header CRC from the loaded frameType and dataLength and compares it with the
   * received byte.
   */
  public boolean isReceivedHeaderValid() {
    byte crc = calcHeaderCRC();
    return (crc == headerCRC8);
  }

  /**
   * Runs the data CRC over the data and then over both received CRC bytes in wire order; a
   * matching frame leaves the register at the fixed value tested at the end, so the sent CRC is
   * never rebuilt for comparison.
   */
  public boolean isReceivedDataValid() {

    byte[] data = getBuffer().getData();
    int crc = 0xFFFF;
    for(int i = 0; i < dataLength; i++)
      crc = calcDataCRCHelper(data[i], crc);

    //add the data CRC to the CRC variable
    byte lsb = dataCRC16[0];
    byte msb = dataCRC16[1];
    crc = calcDataCRCHelper(lsb, crc);
    crc = calcDataCRCHelper(msb, crc);

    if(trace.verbose) {
      if(dataLength > 2)
        trace.info("Beginning bytes=" + data[0] + " " + data[1] + " " + data[2]);
      else
        trace.info("Beginning bytes=" + CJIO.byteArrayToString(data));
      trace.info("dataCRC16[0]=" + dataCRC16[0] + " dataCRC16[1]=" + dataCRC16[1]);
      trace.info("Length=" + dataLength + " CRC=" + crc);
    }

    return (crc == 0xF0B8);
  }

  /**
   * Seeds 0xFF, folds in the frame type and the length high then low byte, and returns the ones'
   * complement.
   */
  private byte calcHeaderCRC() {
    byte crc = (byte)0xFF;
    crc = calcHeaderCRCHelper(frameType, crc);
    crc = calcHeaderCRCHelper((byte)((dataLength >> 8) & 0xFF), crc);
    crc = calcHeaderCRCHelper((byte)(dataLength & 0xFF), crc);
    crc = (byte)(crc ^ 0xFF);
    return crc;
  }

  /**
   * One header CRC step: XOR the byte into the register, XOR together the register shifted left by
   * 0 to 7 bits in a short, then keep bits 1 to 7 and replace bit 0 with bit 8.
   */
  private byte calcHeaderCRCHelper(byte dataValue, byte crcValue) {

    short crc = crcValue;

    crc = (short)((crc & 0xFF) ^ (dataValue & 0xFF));
    crc = (short)((crc & 0xFF) ^ (crc << 1) ^ (crc << 2) ^ (crc << 3) ^ (crc << 4)
            ^ (crc << 5) ^ (crc << 6) ^ (crc << 7));
    return (byte)((crc & 0xFE) ^ ((crc >> 8) & 1));

  }

  /**
   * One data CRC step: the low register byte XOR the data byte is spread by the shifts below and
   * XORed into the register shifted right by eight; the 16-bit mask lets callers feed the result
   * straight back in.
   */
  private int calcDataCRCHelper(byte dataValue, int crcValue) {
    crcValue = crcValue & 0xFFFF;
    int crcLow = (crcValue & 0xFF);
    crcLow = ((crcLow ^ dataValue)) & 0xFF;
    crcValue = ((crcValue >> 8) ^ (crcLow << 8) ^ (crcLow << 3)
            ^ (crcLow << 12) ^ (crcLow >> 4) ^ (crcLow & 0x0F)
            ^ ((crcLow & 0x0F) << 7));
    return (crcValue & 0xFFFF);
  }

  public String toString() {
    StringBuffer str = new StringBuffer();
    // Goes through getBytes, so printing a packet also builds and caches its frame.
    byte[] bytes = this.getBytes();
    str.append(CJIO.byteArrayToString(bytes));
    return str.toString();
  }

  public static PTPPacket createPTPRequester() {
    PTPPacket pt = new PTPPacket();
    byte[] data = {0x42, 0x41, 0x43, 0x6e, 0x65, 0x74, 0x0d};

    //frame type outside the defined PTP frame types
    pt.frameType = (byte)0xFF;
    pt.dataLength = 0;
    // dataLength stays 0, so getBytes emits only the six header bytes and these seven bytes are
    // reached only through getBuffer.
    pt.setBuffer(new Buffer(data));
    return pt;
  }

  public static PTPPacket getConnectReq() {
    PTPPacket pt = new PTPPacket();
    pt.frameType = CONNECT_REQ;
    pt.dataLength = 0;
    return pt;
  }

  public static PTPPacket getDisconnectReq() {
    PTPPacket pt = new PTPPacket();
    pt.frameType = DISCONNECT_REQ;
    pt.dataLength = 0;
    return pt;
  }

  public static PTPPacket getConnectResp(String password) {
    PTPPacket pt = null;
    // A null password leaves no buffer and dataLength 0; otherwise the password becomes the frame
    // data.
    if(password == null)
      pt = new PTPPacket();
    else
      pt = new PTPPacket(password.getBytes(), password.length());
    pt.frameType = CONNECT_RESP;
    return pt;
  }

  public static PTPPacket getDisconnectResp() {
    PTPPacket pt = new PTPPacket();
    pt.frameType = DISCONNECT_RESP;
    pt.dataLength = 0;
    return pt;
  }

  public static PTPPacket getTestResp(ASNBuffer data) {
    PTPPacket pt = new PTPPacket();
    // A null data gives a header-only frame; otherwise the whole ASNBuffer, by its buffer size, is
    // echoed back.
    if(data != null) {
      pt.setBuffer(data);
      pt.dataLength = data.getBufferSize();
    }
    pt.frameType = TEST_RESP;
    return pt;
  }

  public static PTPPacket getTestReq() {
    PTPPacket pt = new PTPPacket();
    pt.frameType = TEST_REQ;
    pt.dataLength = 0;
    return pt;
  }

  public static PTPPacket getHeartbeat(int xonxoff) {
    PTPPacket pt = new PTPPacket();
    // Any value other than XOFF yields the XON heartbeat.
    if(xonxoff == XOFF)
      pt.frameType = HEARTBEAT_XOFF;
    else
      pt.frameType = HEARTBEAT_XON;
    pt.dataLength = 0;
    return pt;
  }

  // type: 0 = DATA0 sequence, 1 = DATA1 sequence
  public static PTPPacket getAck(int type, int xonxoff) {
    PTPPacket pt = new PTPPacket();
    // Type and xonxoff pick one of the four ack types; the frame carries no data.
    if(xonxoff == XOFF && type == 0)
      pt.frameType = DATA0_ACK_XOFF;
    else if(xonxoff == XOFF && type == 1)
      pt.frameType = DATA1_ACK_XOFF;
    else if(xonxoff == XON && type == 0)
      pt.frameType = DATA0_ACK_XON;
    else if(xonxoff == XON && type == 1)
      pt.frameType = DATA1_ACK_XON;

    pt.dataLength = 0;
    return pt;
  }

  public static PTPPacket getNak(int type, int xonxoff) {
    PTPPacket pt = new PTPPacket();
    if(xonxoff == XOFF && type == 0)
      pt.frameType = DATA0_NAK_XOFF;
    else if(xonxoff == XOFF && type == 1)
      pt.frameType = DATA1_NAK_XOFF;
    else if(xonxoff == XON && type == 0)
      pt.frameType = DATA0_NAK_XON;
    else if(xonxoff == XON && type == 1)
      pt.frameType = DATA1_NAK_XON;
    pt.dataLength = 0;
    return pt;
  }

  public boolean isData() {
    return (frameType == DATA0 || frameType == DATA1);
  }

  public boolean isAck() {
    return (frameType == DATA0_ACK_XOFF || frameType == DATA1_ACK_XOFF
            || frameType == DATA0_ACK_XON || frameType == DATA1_ACK_XON);
  }

  public boolean isNak() {
    return (frameType == DATA0_NAK_XOFF || frameType == DATA1_NAK_XOFF
            || frameType == DATA0_NAK_XON || frameType == DATA1_NAK_XON);
  }

  /**
   * Only ack, nak and heartbeat types carry XON; DATA frames return false.
   */
  public boolean isXON() {
    return (frameType == DATA0_ACK_XON || frameType == DATA1_ACK_XON
            || frameType == DATA0_NAK_XON || frameType == DATA1_NAK_XON
            || frameType == HEARTBEAT_XON);
  }

  public boolean isConnectReq() {
    return (frameType == CONNECT_REQ);
  }

  public boolean isConnectResp() {
    return (frameType == CONNECT_RESP);
  }

  public boolean isDisconnectReq() {
    return (frameType == DISCONNECT_REQ);
  }

  public boolean isDisconnectResp() {
    return (frameType == DISCONNECT_RESP);
  }

  /**
   * Heartbeat, connect, disconnect, test and unknown types give -1.
   */
  public int getType() {
    if(frameType == DATA0 ||
            frameType == DATA0_ACK_XOFF || frameType == DATA0_ACK_XON ||
            frameType == DATA0_NAK_XOFF || frameType == DATA0_NAK_XON)
      return 0;
    else if(frameType == DATA1 ||
            frameType == DATA1_ACK_XOFF || frameType == DATA1_ACK_XON ||
            frameType == DATA1_NAK_XOFF || frameType == DATA1_NAK_XON)
      return 1;

    return -1;
  }

  /**
   * Passing -1 matches every frame that getType reports as -1, such as a heartbeat.
   */
  public boolean typeMatches(int sequence) {
    if(getType() == sequence) {
      return true;
    }
    return false;
  }

  public String getFrameTypeAsString() {
    switch(frameType) {
      case HEARTBEAT_XOFF: return "HEARTBEAT XOFF";
      case HEARTBEAT_XON: return "HEARTBEAT XON";
      case DATA0: return "DATA0";
      case DATA1: return "DATA1";
      case DATA0_ACK_XOFF: return "DATA0 ACK XOFF";
      case DATA1_ACK_XOFF: return "DATA1 ACK XOFF";
      case DATA0_ACK_XON: return "DATA0 ACK XON";
      case DATA1_ACK_XON: return "DATA1 ACK XON";
      case DATA0_NAK_XOFF: return "DATA0 NAK XOFF";
      case DATA1_NAK_XOFF: return "DATA1 NAK XOFF";
      case DATA0_NAK_XON: return "DATA0 NAK XON";
      case DATA1_NAK_XON: return "DATA1 NAK XON";
      case CONNECT_REQ: return "CONNECT REQ";
      case CONNECT_RESP: return "CONNECT RESP";
      case DISCONNECT_REQ: return "DISCONNECT REQ";
      case DISCONNECT_RESP: return "DISCONNECT RESP";
      case TEST_REQ: return "TEST REQ";
      case TEST_RESP: return "TEST RESP";
      default:
        // Unknown types print their signed byte value, so the 0xFF requester frame shows as -1.
        return ""+frameType;
    }
  }

  /**
   * A null level prints the raw frame. Otherwise detail adds the type name, with a connect
   * response only saying whether a password is present, and the raw frame is added when verbose or
   * for any DATA0 or DATA1 frame.
   */
  public String dump(CJTrace level) {
    StringBuffer sb = new StringBuffer();
    if(level == null) {
      sb.append(" <");
      sb.append(CJIO.byteArrayToString(this.getBytes()));
      sb.append(">");
    }
    else {
      if(level.general) {
      }
      if(level.detail) {
        sb.append(this.getFrameTypeAsString());
        if(frameType == CONNECT_RESP) {
          if(dataLength > 0) {
            sb.append(" <PASSWORD HIDDEN> ");
          }
          else {
            sb.append(" <NO PASSWORD> ");
          }
        }
      }
      if(level.verbose || frameType == PTPPacket.DATA0 || frameType == PTPPacket.DATA1) {
        sb.append(" <");
        sb.append(CJIO.byteArrayToString(this.getBytes()));
        sb.append(">");
      }
    }
    return sb.toString();
  }
}
