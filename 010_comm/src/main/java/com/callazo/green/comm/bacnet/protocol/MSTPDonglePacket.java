package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.RingBuffer;
import com.callazo.green.comm.RingBufferException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJRuntimeException;

/**
 *  Implement the Dongle Packet send to Dongle. This Packet counts on
 *  Bacnet Packet take the BACnet APDU data.
 *
 **/

public class MSTPDonglePacket extends BACnetPacket {

    /**
     * Every frame starts with these four bytes in this order, written by encodeCommonHeader ahead
     * of the length, command and subcommand.
     */
    public static final byte preamble1 = 0x55;

    public static final byte preamble2 = (byte)0xAA;

    public static final byte preamble3 = 0x22;

    public static final byte preamble4 = (byte)0xAB;

    /**
     * Header is 4 preamble bytes, 2 length bytes, command and subcommand; msgLength always adds
     * this plus 2 trailing check bytes to dataLength.
     */
    public static final int MSTPDPacket_Header_Size = 8;

    public static final byte C_MSTP = (byte) 0x10;
    public static final byte C_BOOTLOAD = (byte) 0x11;

    public static final byte C_ACK = (byte) 0x06;
    public static final byte C_NACK = (byte) 0x15;

    public static final byte S_MSTP_START = (byte) 0x01;     // Start the MSTP
    /**
     * Encoded exactly like START by getData.
     */
    public static final byte S_MSTP_INIT =  (byte) 0x02;     // It is same as START
    public static final byte S_MSTP_SHUTDOWN = (byte) 0x03;  // Shutdown MSTP
    public static final byte S_MSTP_TXNPDU =(byte) 0x04;     // Sent NPDUs out
    public static final byte S_MSTP_RXNPDU =(byte) 0x05;     // Enable receive NPDUs


    /**
     * For a NACK this holds the error code instead of a subcommand (see getError).
     */
    byte command;

    byte subcommand;

    //----- start
    int baudrate = 76800;
    /**
     * Values from here to apduTimeout are written only by getEncodedStart, in this order and at
     * fixed widths of 4,2,1,1,1,2,4,2,4 bytes, which totals the 21 data bytes set in createStart.
     */
    int nodeNetwork = 0xe333;
    byte nodeStation = 50;
    byte master_slave = 1;
    byte maxMaster = 127;
    int maxDataFrames = 10;
    int usageTimeout = 20;                 // 20 milli-seconds
    int replyTimeout = 255;                // 255 miliseconds
    int apduTimeout = 2000;                // 2 seconds
    // ------ end start


    public byte frameType;
    public int dataLength;
    /**
     * Whole frame size including header and 2 check bytes; the encoders allocate exactly this many
     * bytes, so it must be set before getData is called.
     */
    public int msgLength;
    public int seqNumber;
    public byte[] dataCRC16;
    public boolean complete = false;

    /**
     * Construct an APDU with a data buffer
     *
     * @param data
     * @param len
     */
    public MSTPDonglePacket(byte[] data, int len) {
        super(data, len);
        dataLength = len;
    }

    public MSTPDonglePacket() {
        super();
    }


    /**
     *  True if the packet is an ACK packet
     * @return
     */
    public boolean isAck() {
        return command == C_ACK;
    }

    /**
     *  true if the packet is an NACK packet
     * @return
     */
    public boolean isNack(){
        return command == C_NACK;
    }
    
    /**
     * If the packet is an MSTP packet
     * @return
     */
    public boolean  isMSTP(){
        return command == C_MSTP;
    }

    /**
     *   check if the packet is an Ack with data or a Data Packet
     * @return
     */
    public boolean isNPDUPacket(){
        // An ACK longer than 10 bytes (header plus check bytes) carries data.
        return  (isAck() && msgLength > 10) || (isMSTP() && subcommand == S_MSTP_TXNPDU);
    }

    
    /**
     * Obtain Error code if the packet is Error
     * @return
     */
    public  int getError(){
        // Returned as a signed byte, so error codes above 127 come back negative.
        return subcommand;   // Use subcommand field to store the error for NACK
    }

    public byte getCommand(){
        return command;
    }

    public byte getSubcommand(){
        return subcommand;
    }

    /**
     * Load Dongle Packet Header including
     * command, sub-command, message-length and data length;
     *
     * @param buf
     * @return
     * @throws com.callazo.green.comm.RingBufferException
     *
     */
    public static MSTPDonglePacket loadPacketHeader(RingBuffer buf)
        throws RingBufferException {
        MSTPDonglePacket packet = new MSTPDonglePacket();

        // Length is big-endian; masking with 255 stops sign extension of each byte.
        packet.msgLength = ((255 & buf.getByte()) << 8) +
                (255 & buf.getByte());
        packet.command = buf.getByte();
        packet.subcommand = buf.getByte();
        
        // data length is that of data inc msg length = msg length - header - crc
        packet.dataLength = Math.max(0, packet.msgLength - MSTPDPacket_Header_Size - 2);

        return packet;
    }


    /**
     *
     * Load the Packet with BACnet Data Information
     *
     * @param pkt
     * @throws com.callazo.green.comm.RingBufferException
     *
     *
     */
    public void loadPacketData(RingBuffer pkt)
        throws RingBufferException{

        // Must run after loadPacketHeader so dataLength is known; the 2 check bytes follow the
        // data in the ring buffer.
        byte[] data_buffer =  pkt.getData( dataLength );

        super.setBuffer( new ASNBuffer(data_buffer));

        dataCRC16 = new byte[2];
        // The first byte read is stored at index 1, so dataCRC16 ends up in reverse of wire order.
        dataCRC16[1] = pkt.getByte();
        dataCRC16[0] = pkt.getByte();
    }

    public boolean isReceivedDataValid(){

        // The CRC is not validated

        return true;
    }

    public void decodedRXNPDU(){
        try{
            // Fields are read only when at least 31 bytes are present, matching the fixed field
            // block built by createTXNPDU; a shorter buffer leaves addresses and seqNumber
            // unchanged.
            if( this.getBuffer().getBufferSize() >= 31){
                // A leading value of 5 marks the data as expecting a reply.
                this.setDataExpectingReply( this.getBuffer().readByte() == 5);

                this.setDestinationAddress( decodeAddress(getBuffer()) );

                this.setSourceAddress( decodeAddress(getBuffer()) );

                byte[] bytes;

                bytes = getBuffer().readBytes(2);  // Skip 2 bytes

                bytes = getBuffer().readBytes(4);

                this.seqNumber = decodeValue( bytes, 4, 0);

                // These 4 bytes are read only to advance past them.
                bytes = getBuffer().readBytes(4);
            }
        }catch(CommException cex){
           cex.printStackTrace();
        }
    }
    
    /**
     * Retrieve the data bytes that should be transmitted over the wire
     *
     * @return
     */
    @Override
    public byte[] getData() {

        // The output depends on command and subcommand; any other pair throws, which also makes
        // toString throw.
        switch(command){
            case C_ACK:  return  getEncodedACK();
            case C_NACK : return  getEncodedNACK();
            case C_MSTP:
                 switch(subcommand){
                     case S_MSTP_START: case S_MSTP_INIT: return getEncodedStart();
                     case S_MSTP_SHUTDOWN: return getEncodedShutdown();
                     case S_MSTP_TXNPDU: return getEncodedTxNPDUBytes();
                     case S_MSTP_RXNPDU: return getEncodedRXNPDUBytes();
                     default:
                        throw new CJRuntimeException("Unknown subcommand: " + subcommand);
                 }
            default:
                throw new CJRuntimeException("Unknown command: " + command);
        }
    }

    /**
     *   Return Bytes of Encoding ACK
     * @return
     */
    private byte[] getEncodedACK(){

         // Size comes from msgLength set by createACK; the check bytes land right after the copied
         // data.
         byte [] rawdata = new byte[msgLength];
         int offset = encodeCommonHeader(rawdata, msgLength);
         if( dataLength > 0 )   // offset data that may returned
                System.arraycopy(this.getBuffer().getData(), 0, rawdata, offset, dataLength);

         this.encodeCommonCRC( rawdata, offset + dataLength );

         return rawdata;
    }


    private byte[] getEncodedNACK(){

         byte [] rawdata = new byte[msgLength];
         int offset = encodeCommonHeader(rawdata, rawdata.length);

         this.encodeCommonCRC( rawdata, offset );

         return rawdata;
    }

    
    private byte[] getEncodedTxNPDUBytes(){
        byte [] completePacketData = null;

        byte [] data = this.getBuffer().getData();
        // The 31-byte field block goes before the NPDU, so dataLength and msgLength are recomputed
        // here; for a 20-byte NPDU, dataLength is 51 and msgLength is 61.
        byte[] fielddata = createTXNPDU(data.length);
        dataLength = data.length + fielddata.length;
        msgLength = dataLength + MSTPDPacket_Header_Size + 2;
        completePacketData = new byte[msgLength];

        int offset = encodeCommonHeader( completePacketData , msgLength );

        //---- Encode the Specific Field
        for( int i=0; i < fielddata.length; i++){
            completePacketData[offset++] = fielddata[i];
        }

        for( int i=0; i < data.length; i++){
            completePacketData[offset++] = data[i];
        }
        // ---- End of the Field
        offset = encodeCommonCRC( completePacketData, offset );

        return completePacketData;
    }

    private byte[] getEncodedRXNPDUBytes(){
        byte [] completePacketData = null;

        completePacketData = new byte[msgLength];
        int offset = encodeCommonHeader(completePacketData , msgLength);

        offset = encodeCommonCRC(completePacketData, offset);

        return completePacketData;
    }
    
    
    @Override
    public String toString(){
        StringBuffer str = new StringBuffer();
        byte[] bytes = this.getData();
        for( int i=0; i < bytes.length; i++ ) {
            str.append( CJIO.toHex( bytes[i], 2 ));
            str.append(" ");
        }

        return str.toString();
    }
    /**
     * Reads 2 bytes of network, 1 length byte, then 7 address bytes, 10 bytes in total; only the
     * first address byte is kept as the MAC.
     */
    private BACnetAddress decodeAddress(Buffer buf ) throws CommException{

        int net = decodeValue( buf.readBytes(2), 2, 0);

        // The length byte is read only to move past it.
        decodeValue( buf.readBytes(1), 1, 0);

        byte[] bytes = buf.readBytes(7);

        BACnetAddress addr = new BACnetAddress();
        byte station = bytes[0];
        addr.setMacAddress( new byte[] {station});
        addr.setNetwork(net);

        return addr;
    }

    /**
     *  calculate data crc
     * @param data
     * @param len
     * @return
     */
    private byte[] calcDataCRC(byte[] data, int len)
    {
        int dataCRC = 0;
        for (int i = 0; i < len; i++)
        {
            dataCRC = calcDataCRCHelper(data[i], dataCRC);
        }
        // Most significant byte goes first in the frame.
        byte lsb = (byte) (dataCRC & 0xFF);
        byte msb = (byte) (((dataCRC >> 8) & 0xFF));
        return new byte[] {msb, lsb};
    }


    /**
     *  calculate data crc
     * @param dataValue
     * @param crcValue
     */
    private int  calcDataCRCHelper(byte dataValue, int crcValue)
    {
        // Accumulate the checksum as a 16-bit sum of the bytes
        crcValue += (dataValue & 0xFF);
        // The check value is a plain 16-bit byte sum, kept to 16 bits; for bytes 0x55, 0xAA, 0x22
        // the sum is 0x0121.
        return (crcValue & 0xFFFF);
    }

    /**
     * encode the common header, every block has it.
     * @param rawdata
     * @param messageLength
     * @return
     */

    private int encodeCommonHeader( byte[] rawdata, int messageLength ){
        int offset = 0;
        rawdata[offset++] = preamble1;
        rawdata[offset++] = preamble2;
        rawdata[offset++] = preamble3;
        rawdata[offset++] = preamble4;
        // Length is written big-endian to match how loadPacketHeader reads it.
        rawdata[offset++] = (byte)((messageLength >> 8) & 0xFF);
        rawdata[offset++] = (byte)(messageLength & 0xFF);
        rawdata[offset++] = command;
        rawdata[offset++] = subcommand;

        return offset;
     }

    /**
     *  encode the common CRC
     * @param rawdata
     * @param offset
     * @return
     */
    private int encodeCommonCRC( byte[] rawdata, int offset ){
        // Sums every byte except the last two, so the check bytes must be the final two bytes of
        // the array and offset should equal rawdata.length - 2.
        byte [] dataCRC = calcDataCRC( rawdata, rawdata.length-2 );
        rawdata[offset++] = dataCRC[0];
        rawdata[offset++] = dataCRC[1];

        return offset;
    }
    /**
     *  Encode a Int Value to destination by byte unit
     * @param value
     * @param len
     * @param offset
     * @param destination
     * @return
     */
    private int encodeValue(int value, int len, int offset , byte[] destination){
       
        int i = offset;
        // Writes the low len bytes of value, most significant first; 0xe333 with len 2 gives 0xE3
        // then 0x33.
        for( int k = len-1; k >= 0; k-- ){            
            destination[i++] = (byte)(value >> (k*8));
        }

        return i;
    }

    private int decodeValue(byte[]source, int len, int offset){
        byte[] test = new byte[len];
        System.arraycopy(source, offset, test, 0, len );
        return ASNBuffer.convertToInt( test, false );
    }

    /**
     *  Encode information for a start message
     *
     * @return
     */
    private byte[] getEncodedStart(){

        byte[] rawdata = new byte[msgLength];
        int offset = encodeCommonHeader( rawdata , rawdata.length);

        offset = encodeValue( baudrate, 4, offset, rawdata);
        offset = encodeValue( nodeNetwork, 2, offset, rawdata);
        offset = encodeValue( nodeStation, 1, offset, rawdata);
        offset = encodeValue( master_slave, 1, offset, rawdata);
        offset = encodeValue( maxMaster, 1, offset, rawdata);
        offset = encodeValue( maxDataFrames, 2, offset, rawdata);
        offset = encodeValue( usageTimeout, 4, offset, rawdata);
        offset = encodeValue( replyTimeout, 2, offset, rawdata);
        offset = encodeValue( apduTimeout, 4, offset, rawdata);

        offset = encodeCommonCRC( rawdata, offset );

        return rawdata;
    }


    /**
     * Encode information for a shutdown message
     *
     * @return

     */
    private byte[] getEncodedShutdown() {

        byte[] rawdata = new byte[msgLength];

        int offset = encodeCommonHeader( rawdata , rawdata.length);

        encodeCommonCRC( rawdata, offset);
        
        return rawdata;
    }

    /**
     * Create a TX_NPDU portion writer of the packet
     *
     * @return bytes of the writer
     */
    private byte[] createTXNPDU(int npdu_size) {

        // Field block is always 31 bytes: 1 frame type, 2+1+7 destination, 2+1+7 source, 2 data
        // length, 2 priority, 4 reserved.
        byte[] rawdata = new byte[31];

        // Encode Frame Type
        int offset = encodeValue( this.frameType, 1, 0, rawdata);

        // Encode Destination Network

        int dNet = ((BACnetAddress) getDestinationAddress()).getNetwork();
        offset = encodeValue( dNet, 2, offset, rawdata );
        
        // Encode Destination Address Length
        byte[] dAddr = getDLDestinationAddress().getMacAddress();
        byte[] sAddr = getSourceAddress().getMacAddress();

        int length = 0;

        // A missing MAC address is sent as the single byte 0xff.
        if (dAddr == null) {  // If No data bytes, it is broadcast
            dAddr = new byte[]{(byte) 0xff};
        }

        length = dAddr.length;

        offset = encodeValue( length, 1, offset, rawdata );

        //---- fill 7 bytes
        for( int i=0; i < 7; i++ ){
             if( length > i)
                 rawdata[offset++] = dAddr[i];
             else
                 rawdata[offset++] = (byte) 0x00;
        }

        offset = encodeValue(0, 2, offset, rawdata);   // source network

        //---- Fill 0x00 for Source Address Length;

        offset = encodeValue(0, 1, offset, rawdata);   // source address length

        //---- Fill 7 bytes
        for( int i=0; i < 7; i++ ){
             // Bounded by the destination length, not sAddr.length, so sAddr must have at least
             // that many bytes.
             if( length > i )
                 rawdata[offset++] = sAddr[i];
             else
                 rawdata[offset++] = (byte)0x00;
        }
        //---- Fill LENGTH of TX DATA

        offset = encodeValue(npdu_size, 2, offset, rawdata);
        //---- skip 2 bytes for Priority ( 5 = confirm request or simple ack; else 4
        offset = encodeValue(0,2, offset, rawdata);
        //---- skip 4 bytes for Reserved
        offset = encodeValue(0,4, offset, rawdata);
        return rawdata;
    }


    /**
     *    Create a Start Packet
     *
     * @param baudrate
     * @param network
     * @param station
     * @return
     */
    public static MSTPDonglePacket createStart(int baudrate,
                                               int network,
                                               byte station){

        MSTPDonglePacket p = new MSTPDonglePacket();

        p.command = C_MSTP;
        p.subcommand = S_MSTP_START;
        // 21 bytes of start fields as written by getEncodedStart; msgLength becomes 31.
        p.dataLength = 21;

        p.msgLength = MSTPDPacket_Header_Size + p.dataLength + 2;
        p.baudrate = baudrate;
        p.nodeNetwork = network;
        p.nodeStation = station;
        p.master_slave = 1;
        p.maxMaster = 127;
        p.maxDataFrames = 10;
        p.usageTimeout = 20;
        p.replyTimeout = 50;
        p.apduTimeout = 2000;

        return p;
    }

    /**
     *   Create Dongle Packet to ACK Request from Device
     *
     * @param pkt
     * @return
     */
    public static MSTPDonglePacket createACK(BACnetPacket pkt){

        MSTPDonglePacket p = new MSTPDonglePacket();
        p.command = C_ACK;
        p.subcommand = 0x00;

        // Convert Payload Data into Packet Buffer
        p.setDestinationAddress(pkt.getDestinationAddress());
        
        // Must be set before getEncodedACK runs, since it copies exactly this many bytes from the
        // buffer.
        p.dataLength = pkt.getBuffer().getLength();

        p.setBuffer(pkt.getBuffer());

        p.msgLength = MSTPDPacket_Header_Size + p.dataLength + 2;

        return p;
    }

    /**
     *  Build Dongle NACK Packet to Device
     *
     * @param error
     *
     *
     * @return
     *
     */
    public static MSTPDonglePacket createNACK(int error){
            MSTPDonglePacket p = new MSTPDonglePacket();
            p.command = C_NACK;
            p.subcommand = (byte)error;
            p.dataLength = 0;
            // No data, so the frame is just header plus check bytes, 10 in all.
            p.msgLength = MSTPDPacket_Header_Size + 2;

            return p;
    }


    /**
     *  Send TXNPDU Packet to Bacnet Device
     *
     * @param npdu     -- the NPDU of DATA of APDU
     * @param dest   -- Bacnet Address
     *
     *
     * @return
     */
    public static MSTPDonglePacket createTxNPDU(byte [] npdu, BACnetAddress dest){
        MSTPDonglePacket p = new MSTPDonglePacket();

        p.setDestinationAddress(dest);
        
        // Set the Data buffer
        p.setBuffer( new ASNBuffer(npdu));

        p.command = C_MSTP;

        p.subcommand = S_MSTP_TXNPDU;

        p.dataLength = npdu.length;

        // Provisional values; getEncodedTxNPDUBytes recomputes both to include the 31-byte field
        // block.
        p.msgLength = MSTPDPacket_Header_Size + p.dataLength + 2;

        return p;
    }

    /**
     * Send  RXNPDU Packet to Bacnet Device
     *
     * @return
     */
    public  static MSTPDonglePacket createRXNPDU(){
            MSTPDonglePacket p = new MSTPDonglePacket();
            p.command = C_MSTP;
            p.subcommand = S_MSTP_RXNPDU;
            p.msgLength = MSTPDPacket_Header_Size + 2;
            p.dataLength = 0;

            return p;
    }

    /**
     *
     *  Shutdown MSTP Channel
     *
     * @return
     */
    public static MSTPDonglePacket createShutdown(){

           MSTPDonglePacket p = new MSTPDonglePacket();
           p.command = C_MSTP;
           p.subcommand = S_MSTP_SHUTDOWN;
           p.msgLength = MSTPDPacket_Header_Size + 2;
           p.dataLength = 0;

            return p;
    }
}
