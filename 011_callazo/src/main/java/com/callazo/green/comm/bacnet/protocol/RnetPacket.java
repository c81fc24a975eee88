package com.callazo.green.comm.bacnet.protocol;

import com.callazo.green.comm.RingBuffer;
import com.callazo.green.comm.RingBufferException;
import com.callazo.green.common.CJIO;

/**
 * Represents a packet from an Rnet port. Contains methods to load the packet
 * in a manner that is aware of the Rnet packet boundaries.
 */
public class RnetPacket extends BACnetPacket
{
    /**
     * A frame is these two preamble bytes, five header fields, a header CRC8, then the data and
     * its two-byte CRC16.
     */
    public final static byte preamble1 = (byte) 0x55;
    public final static byte preamble2 = (byte) 0xFF;
    /**
     * Two preamble bytes, five header fields and the CRC8.
     */
    public final static int RNetPacket_Header_Size = 8;

    public byte frameType;
    public byte rnetDestination;
    public byte rnetSource;
    public int dataLength;
    byte headerCRC8;
    byte[] dataCRC16;
    public boolean complete = false;
    
    private byte[] completePacketData =null;
    
    
    public RnetPacket(byte[] data, int length)
    {
        super(data,length);
        this.dataLength = length;

    }

    public RnetPacket(byte frameType, byte rnetDestination,
                      byte rnetSource, byte[] data, int dataLength)
    {

        super(data,dataLength);
        this.frameType = frameType;
        this.rnetDestination = rnetDestination;
        this.rnetSource = rnetSource;
        this.dataLength = dataLength;

    }

    /**
     * Empty packet that loadPacketHeader fills in field by field.
     */
    public RnetPacket()
    {};

    /**
     * loadPacketHeader requires the header to be loaded into the
     * ringBuffer before this routine can be used.
     *
     * @param ringBuffer - The buffer inputed for reading (un-demarked here)
     * @return RnetPacket that is a function of the bytes input from the buffer.
     */
    public static RnetPacket loadPacketHeader(RingBuffer ringBuffer) throws RingBufferException
    {
        // Reads exactly six bytes; the preamble bytes are not read here.
        RnetPacket packet 		= new RnetPacket();

        packet.frameType 		= ringBuffer.getByte();
        packet.rnetDestination 	= ringBuffer.getByte();
        packet.rnetSource 		= ringBuffer.getByte();
        // Length is sent high byte first. Example: 0x01, 0x2C gives 256 + 44 = 300.
        packet.dataLength 		= (short) (ringBuffer.getByte() << 8);
        packet.dataLength	   += (short)(ringBuffer.getByte() & 0xFF);
        packet.headerCRC8 		= ringBuffer.getByte();


        return packet;
    }

    /**
     * Builds the wire frame once and caches it; later calls return the cached array even if the
     * buffer has changed since. Example: 10 data bytes give 8 + 10 + 2 = 20 bytes; no data gives 8
     * bytes and no CRC.
     */
    public byte[] getBytes()
    {
        byte[] data = getBuffer().getData();
        dataLength = data.length;

        int size = 0;
        if (data != null && dataLength > 0)
            size = dataLength + 2; //+2 for CRC checksum on data

        // dataLength is refreshed from the buffer before the cache check, so it changes on every
        // call.
        if (completePacketData != null)
            return completePacketData;

        completePacketData = new byte[8 + size];
        int offset = 0;

        completePacketData[offset++] = preamble1;
        completePacketData[offset++] = preamble2;

        completePacketData[offset++] = frameType;
        completePacketData[offset++] = rnetDestination;
        completePacketData[offset++] = rnetSource;
        completePacketData[offset++] = (byte) ((dataLength >> 8) & 0xFF);
        completePacketData[offset++] = (byte) (dataLength & 0xFF);
        // The header CRC covers the dataLength set just above.
        completePacketData[offset++] = calcHeaderCRC();


        if (size > 0)
        {
            for (int i = 0; i < dataLength; i++)
            {
                completePacketData[offset++] = data[i];
            }
            // The data CRC is appended low byte first.
            byte[] dataCRC = calcDataCRC(data);
            completePacketData[offset++] = dataCRC[0];
            completePacketData[offset++] = dataCRC[1];
        }

        return completePacketData;
    }
    
    
    
    

    /**
     * Load the data interpreted from this packet's header. This
     * method should be called to load the body of the packet
     *
     * @param ringBuffer The buffer inputed for reading (un-demarked here)
     */
    public void loadPacketData(RingBuffer ringBuffer) throws RingBufferException
    {
        // Must follow loadPacketHeader, since dataLength comes from the header; reads the data and
        // then two CRC bytes, low byte first.
        byte[] data = ringBuffer.getData(dataLength);
        super.setBuffer(new ASNBuffer(data));

            byte[] dataCRC16 = new byte[2];
            dataCRC16[0] = ringBuffer.getByte();
            dataCRC16[1] = ringBuffer.getByte();
            this.dataCRC16 = dataCRC16;
    }

    /**
     * Examines the header CRC of this packet and returns
     * true if the packet header is valid
     *
     * @return true if the received header CRC matches the computed one
     */
    public boolean isReceivedHeaderValid()
    {
        // Recomputed over the five header fields as they now stand.
        byte crc = calcHeaderCRC();
        return crc == headerCRC8;
    }

    /**
     * Examines the data CRC and returns
     * true if the data is valid
     *
     * @return true if the received data CRC checks out
     */
    public boolean isReceivedDataValid()
    {
        byte[] data = this.getBuffer().getData();
        // Feeding the data and then the received complemented CRC through the same update leaves a
        // fixed residue when they agree, so no separate comparison is needed.
        int crc = 0xFFFF;
        for (int i = 0; i < dataLength; i++)
        {
            crc = calcDataCRCHelper(data[i], crc);
        }
        // Fed in the order they were sent, low byte first.
        byte lsb = dataCRC16[0];
        byte msb = dataCRC16[1];
        crc = calcDataCRCHelper(lsb, crc);
        crc = calcDataCRCHelper(msb, crc);

        return (crc & 0xffff) == 0xF0B8;
    }

    private byte calcHeaderCRC()
    {
        return calcHeaderCRC(new byte[]{
            frameType,
            rnetDestination,
            rnetSource,
            (byte) ((dataLength >> 8) & 0xFF),
            (byte) (dataLength & 0xFF)});
    }

    /**
     * Calculates the header CRC8 over the given bytes
     *
     * @return The computed headerCRC8
     */
    public static byte calcHeaderCRC(byte[] crcNeededData)
    {
        // Starts from 0xFF and is complemented at the end.
        byte headerCRC = (byte) 0xFF;
        for (int i = 0; i < crcNeededData.length; i++)
        {
            headerCRC = calcHeaderCRCHelper(crcNeededData[i], headerCRC);
        }
        headerCRC ^= 0xFF;

        return headerCRC;
    }

    /**
     * Table-free update for one byte; the shifted bits spread into a short, and bit 8 is folded
     * back into bit 0.
     */
    private static byte calcHeaderCRCHelper(byte dataValue, byte crcValue)
    {
        short crc = (short) ((0xFF & crcValue) ^ (0xFF & dataValue));
        crc = (short) ((0xFF & crc) ^
                       ((crc << 0x01)) ^
                       ((crc << 0x02)) ^
                       ((crc << 0x03)) ^
                       ((crc << 0x04)) ^
                       ((crc << 0x05)) ^
                       ((crc << 0x06)) ^
                       ((crc << 0x07)));
        byte newCRCValue = (byte) ((0xFE & (crc)) ^ (1 & (crc >> 0x08)));

        return newCRCValue;

    }

    /**
     * Calculates the data CRC16 over the given bytes
     *
     * @return The computed CRC16, least significant byte first
     */
    public static byte[] calcDataCRC(byte[] data)
    {
        // Starts from 0xFFFF; the result is complemented and returned low byte first, the order
        // isReceivedDataValid reads it back.
        int dataCRC16 = 0xFFFF;
        for (int i = 0; i < data.length; i++)
        {
            dataCRC16 = calcDataCRCHelper(data[i], dataCRC16);
        }
        short onesCompliment = (short) (dataCRC16 ^ 0xFFFF);
        byte lsb = (byte) (0xFF & onesCompliment);
        byte msb = (byte) (0xFF & (onesCompliment >> 8));
        return new byte[]{lsb, msb};
    }


    private static int calcDataCRCHelper(byte dataValue, int crcValue)
    {
        // Keeps the running value to 16 bits.
        crcValue &= 0xFFFF;     // use zeros for the next few operations
        int crcLow = (0xFF & crcValue) ^ dataValue;
        // dataValue is a signed byte, so this mask clears its sign extension.
        crcLow &= 0xFF;
        // table-free CRC16 update for one byte
        crcValue = (crcValue >> 0x08) ^
                (crcLow << 0x08) ^
                (crcLow << 0x03) ^
                (crcLow << 0x0c) ^
                (crcLow >> 0x04) ^
                (crcLow & 0xf) ^
                ((crcLow & 0xf) << 0x07);

        return crcValue & 0xFFFF;
    }

    @Override
    public String toString()
    {
        StringBuffer str = new StringBuffer();
        // Goes through getBytes, so printing fills the frame cache.
        byte[] bytes = getBytes();
        for (int i = 0; i < bytes.length; i++)
        {
            str.append(CJIO.toHex(bytes[i], 2));
            str.append(" ");
        }

        return str.toString();

    }

}
