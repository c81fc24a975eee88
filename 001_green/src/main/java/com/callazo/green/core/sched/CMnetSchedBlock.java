package com.callazo.green.core.sched;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.CommException;
import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.List;

/**
 * A single CMnet schedule block. The wire format is 2 bytes for an end block, 4 bytes for an
 * undated block, or 8 bytes when start and end dates follow.
 */
public class CMnetSchedBlock
{
    private static final CJTrace trace = new CJTrace(CMnetSchedBlock.class);

    public static final short OVERRIDE = 3;
    public static final short HOLIDAY = 2;
    public static final short NORMAL = 1;
    public static final short ERASED = 0;

    private BitSet days; // bit 0 is Sunday through bit 6 Saturday
    private int startTime;  // minutes since midnight
    private int endTime; // minutes since midnight
    private boolean dated; // true means a start date and end date follow
    private CJDateContent startDate;
    private CJDateContent endDate;
    private int priority; // (0=erased 1=normal 2=holiday 3=override)
    private boolean endBlock;

    /**
     * Used to encode an empty block that just signals the end of a sequence of schedules.
     * An end block is written as 2 bytes.
     */
    public CMnetSchedBlock()
    {
        // A no-argument block is an end block, because resetValues sets endBlock to true.
        resetValues();
    }

    /**
     * Used to decode a schedule sequence into the CMnetSchedBlock format
     * @param buffer
     */
    public CMnetSchedBlock(Buffer buffer)
    {
        resetValues();
        try
        {
            decodeBytes(buffer); // Reads 4, or 8 depending on if 'dated' is set
        }
        catch (CommException e)
        {
            if (trace.general)
                trace.error("Can't decode schedule block. ", e);
            // If decoding fails, the block resets to an end block, which also stops the loop in
            // decodeSchedules.
            resetValues(); // set all the values to defaults (dated to false, and so on)
        }
    }

    /**
     * Used to encode a CMnet schedule block capable of handling dates
     * @param days A 7 bit set where bit 0 is Sunday and bit 6 is Saturday
     * @param startTime minutes since midnight, 0 to 1439
     * @param endTime minutes since midnight
     * @param priority the block priority (ERASED, NORMAL, HOLIDAY or OVERRIDE)
     * @param startDate the start date, or null for none
     * @param endDate the end date, or null for none
     */
    public CMnetSchedBlock(BitSet days, int startTime, int endTime, int priority,
    		CJDateContent startDate, CJDateContent endDate)
    {
        this.days = days;
        this.startTime = startTime;
        this.endTime = endTime;
        this.priority = priority;
        this.startDate = startDate;
        this.endDate = endDate;
        // A block is dated when either date is present; a missing start is written as 0 and a
        // missing end as 32767.
        if(startDate == null && endDate == null)
            dated = false;
        else
            dated = true;
        endBlock = false;
    }

    /**
     * Used to encode a CMnet schedule block not capable of handling dates
     * @param days A 7 bit set where bit 0 is Sunday and bit 6 is Saturday
     * @param startTime minutes since midnight, 0 to 1439
     * @param endTime minutes since midnight
     * @param priority the block priority (ERASED, NORMAL, HOLIDAY or OVERRIDE)
     */
    public CMnetSchedBlock(BitSet days, int startTime, int endTime, int priority)
    {
        // Clears the dates and the end flag, so this block is always undated.
        resetValues();
        this.days = days;
        this.startTime = startTime;
        this.endTime = endTime;
        this.priority = priority;
        endBlock = false;
    }

    /**
     * Gets the priority for this schedule block
     *
     * @return The priority: 0=erased, 1=normal, 2=holiday, 3=override.
     */
    public int getPriority()
    {
        return priority;
    }

    /**
     * Gets the bit set for this schedule block which represents what days the schedule works.
     * Bit 0 represents Sunday, and bit 6 represents Saturday.
     *
     * @return The BitSet used for this schedule block
     */
    public BitSet getDays()
    {
        return days;
    }
    
    private void resetValues()
    {
        days = new BitSet(7); // sun to sat
        startTime=0;
        endTime=0;
        dated = false;
        startDate = null;
        endDate = null;
        priority = ERASED;
        endBlock = true;
    }

    /**
     * Checks if this block is an empty block indicating the end of the schedule list.
     * @return true if it is an empty block
     */
    public boolean isEndBlock()
    {
        return endBlock;
    }


    /**
     * Gets the size of this block in number of bytes.
     * An empty end block counts as 2 bytes.
     * An undated block should be 4 bytes.  A dated block should be 8 bytes.
     *
     * @return The number of bytes to represent this block
     */
    public int getSize()
    {
        if (endBlock) // report really small sized block
            return 2;

        if (dated)
            return 8;
        return 4;
    }

    /**
     * Determines if the block represents a schedule that applies to a certain date or not (dated).
     * @return true if the block includes a start date and end date
     */
    public boolean isDated()
    {
        return dated;
    }

    /**
     * Takes byte buffer and converts it into a schedule block.
     * @param buffer The CMnet schedule in a buffer.
     * @throws CommException
     */
    private void decodeBytes(Buffer buffer) throws CommException
    {
        CMnetBuffer input = (CMnetBuffer)buffer;
        byte byte1 = input.readByte();
        byte byte2 = input.readByte();
        // The end marker is the byte pair 0xFF 0x01, read where a block's first two bytes would
        // be.
        if ((byte1 == -1) && (byte2 == 1)) // this is the END block
        {
            endBlock = true;
            return;
        }
        endBlock = false;
        byte byte3 = input.readByte();
        byte byte4 = input.readByte();
        // Each 16-bit word keeps its time in the low 11 bits and uses the upper 5 bits for flags.
        // For example, the bytes 0x01 0xFE give 0x1FE, which is 510 minutes, or 8:30.
        int time1 = ((byte1 & 0xff)<<8)+(byte2 & 0xff);
        int time2 = ((byte3 & 0xff)<<8)+(byte4 & 0xff);

        startTime=(time1 & 0x00007ff);
        endTime= (time2 & 0x00007ff);

        //Setting the day bitset
        if ((byte3 & 16) == 16) // sunday
            days.set(0);
        // Monday to Friday are bits 3 to 7 of the first byte; Sunday and Saturday are bits 4 and 3
        // of the third byte.
        if ((byte1 & 8) == 8) // monday
            days.set(1);
        if ((byte1 & 16) == 16)
            days.set(2);
        if ((byte1 & 32) == 32)
            days.set(3);
        if ((byte1 & 64) == 64)
            days.set(4);
        if ((byte1 & 128) == 128) // friday
            days.set(5);
        if ((byte3 & 8) == 8) // saturday
            days.set(6);

        if ((byte3 & 128) == 128)
            dated = true;

        // Priority is bits 5 and 6 of the third byte, so values 0 to 3.
        priority = (byte3 & 0x00000060) >> 5;

        if (dated)
        {
            int date1 = ((input.readByte() & 0xff)<<8) + (input.readByte() & 0xff);
            int date2 = ((input.readByte() & 0xff)<<8) + (input.readByte() & 0xff);
            if (date1 != 0) // 0 means no start date
            {
                startDate = new CJDateContent();
                startDate.fromJulian(date1);
            }
            // Both 32767 and 0 mean the end date is open.
            if ((date2 != 32767) && (date2 != 0))
            {
                endDate = new CJDateContent();
                endDate.fromJulian(date2);
            }
        }
    }

    /**
     * Takes this schedule block and encodes it to a byte buffer.
     * The buffer must be at least the size returned from getSize()
     * @param buffer This will be written with 4 bytes for days and times and 4 optional bytes for start and end dates
     * @throws CommException
     */
    public void encodeToBytes(Buffer buffer) throws CommException
    {
        if (endBlock)
        {
            buffer.writeByte((byte)0xff);
            buffer.writeByte((byte)0x01);
            return;
        }

        byte firstByte = 0;
        // The loop covers i from 1 to 5 (Monday to Friday), shifting each into bits 3 to 7. Sunday
        // and Saturday are written into the second word.
        for (int i = 1; i < 6; i++)
        {
            int value = days.get(i) ? (1<<(i+2)) : 0;
            firstByte = (byte)(firstByte | value);
        }
        // The time's high bits are ORed in without a mask, so a start or end time of 2048 or more
        // would overwrite the day and flag bits. 1440 gives 0x05A0, which stays inside the low 11
        // bits.
        firstByte = (byte)(firstByte | (startTime>>8));

        buffer.writeByte(firstByte); // write the first 2 bytes for days and start time
        buffer.writeByte((byte)(startTime & 0x000000ff));

        byte secondByte = 0;
        secondByte = (byte)(secondByte | (dated ? 0x80 : 0x00));
        secondByte = (byte)(secondByte | (priority<<5));
        secondByte = (byte)(secondByte | (days.get(0) ? 0x10 :0x00));
        secondByte = (byte)(secondByte | (days.get(6) ? 0x08 :0x00));
        secondByte = (byte)(secondByte | (endTime>>8));

        buffer.writeByte(secondByte);
        buffer.writeByte((byte)(endTime & 0x000000ff));

        if (dated)
        {
            int start = 0;
            if (startDate == null)
                start = 0;
            else
                start = startDate.toJulian();
            // A Julian date is written in 16 bits, high byte first; any higher bits are lost.
            buffer.writeByte((byte)(start >> 8));
            buffer.writeByte((byte)start);

            int end = 0;
            if (endDate == null)
                end = 32767;
            else
                end = endDate.toJulian();

            buffer.writeByte((byte)(end >> 8));
            buffer.writeByte((byte)end);
        }
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        if (endBlock)
            buf.append("EndBlock");
        else
        {
            buf.append("Days (sun-sat): ");
            for (int i = 0; i<7; i++)
            {
                if (days.get(i))
                    buf.append("X");
                else
                    buf.append("-");
            }

            buf.append(" start time: ");
            int hours = startTime/60;
            int minutes = startTime - (hours * 60);
            buf.append(hours + ":" + minutes);
            buf.append(" end time: ");
            hours = endTime/60;
            minutes = endTime - (hours * 60);
            buf.append(hours + ":" + minutes);

            buf.append(" priority: ");
            switch (priority)
            {
                case ERASED:
                    buf.append("ERASED");
                    break;
                case NORMAL:
                    buf.append("NORMAL");
                    break;
                case HOLIDAY:
                    buf.append("HOLIDAY");
                    break;
                case OVERRIDE:
                    buf.append("OVERRIDE");
                    break;
                default:
                    buf.append("UNKNOWN: " + priority);
                    break;
            }

            if (dated)
            {
                buf.append(" Dated Schedule: ");
                buf.append("start date=");
                buf.append(startDate);
                buf.append(" end date=");
                buf.append(endDate);
            }
        }
        return buf.toString();
    }

    /**
     * Takes a byte buffer of CMnet schedule blocks and turns it into a string for logging or display
     * @param buffer The buffer of schedule blocks
     * @return A string representation of the schedule blocks
     */
    public static String decodeSchedules(Buffer buffer)
    {
        int offset = 0;
        CMnetSchedBlock schedBlock = null;
        List listBlocks = new ArrayList();

        schedBlock = new CMnetSchedBlock(buffer);
        // Reading continues until an end block is found, so input that lacks an end marker depends
        // on readByte failing, which then produces an end block through the decode error.
        while (!schedBlock.isEndBlock())
        {
            // The offset is tracked but not used for reading, since the buffer advances as each
            // block is read.
            offset += schedBlock.getSize();
            listBlocks.add(schedBlock);

            schedBlock = new CMnetSchedBlock(buffer);
        }

        StringBuffer result = new StringBuffer();
        for (int i = 0; i < listBlocks.size(); i++)
        {
            schedBlock = (CMnetSchedBlock)listBlocks.get(i);
            result.append(schedBlock.toString() + " \n\r");
        }
        return result.toString();
    }

    /**
     * Takes a list of schedule blocks and turns them into a single buffer of bytes
     * @param schedBlocks A collection of schedule blocks that represent all schedules and dates,
     * usually ending with an end block.
     * @return The buffer of all schedules and end blocks that can be sent to the equipment
     * @throws CommException
     */
    public static Buffer encodeSchedules(List schedBlocks) throws CommException
    {
        // The first pass works out the exact buffer size so that the second pass can write every
        // block into a single buffer.
        int totalSize = 0;

        Iterator iter = schedBlocks.iterator();
        while (iter.hasNext())
        {
            CMnetSchedBlock block = (CMnetSchedBlock)iter.next();
            totalSize += block.getSize();
        }

        Buffer totalEncode = new CMnetBuffer(totalSize); // makes a buffer big enough for all the schedule blocks.

        Iterator iter1 = schedBlocks.iterator();
        while (iter1.hasNext())
        {
            CMnetSchedBlock block = (CMnetSchedBlock)iter1.next();
            block.encodeToBytes(totalEncode);
        }

        return totalEncode;
    }

    /**
     * Decodes the sample hex strings and prints the resulting blocks.
     */
    public static void main(String[] args)
    {
        String sample3 = "01FEA4922128212BFF01";

        String sample4 = "F9FEBC922128212BFF01";


        String sample5 = "F9FE3C1AFF01";


        String sample6 ="01FEA41A0000212BFF01";


        byte[] sampleBytes =  CJIO.stringToByteArray(sample3);
        CMnetBuffer cmnetBuffer = new CMnetBuffer(sampleBytes);
        String decoded = decodeSchedules(cmnetBuffer);
        System.out.println("Schedule: " + decoded);


        sampleBytes =  CJIO.stringToByteArray(sample4);
        cmnetBuffer = new CMnetBuffer(sampleBytes);
        decoded = decodeSchedules(cmnetBuffer);
        System.out.println("Schedule: " + decoded);


        sampleBytes =  CJIO.stringToByteArray(sample5);
        cmnetBuffer = new CMnetBuffer(sampleBytes);
        decoded = decodeSchedules(cmnetBuffer);
        System.out.println("Schedule: " + decoded);

        sampleBytes =  CJIO.stringToByteArray(sample6);
        cmnetBuffer = new CMnetBuffer(sampleBytes);
        decoded = decodeSchedules(cmnetBuffer);
        System.out.println("Schedule: " + decoded);



        String sample ="F9FE241AFF01";

        String sample1 = "52765BA2F9FE241AFF01";


        String sample2 = "52765BA211FEE41A1E771E77F9FE241AFF01";
        sampleBytes =  CJIO.stringToByteArray(sample);
        cmnetBuffer = new CMnetBuffer(sampleBytes);
        decoded = decodeSchedules(cmnetBuffer);
        System.out.println("Schedule: " + decoded);

        sampleBytes =  CJIO.stringToByteArray(sample1);
        cmnetBuffer = new CMnetBuffer(sampleBytes);
        decoded = decodeSchedules(cmnetBuffer);
        System.out.println("Schedule: " + decoded);

        sampleBytes =  CJIO.stringToByteArray(sample2);
        cmnetBuffer = new CMnetBuffer(sampleBytes);
        decoded = decodeSchedules(cmnetBuffer);
        System.out.println("Schedule: " + decoded);
    }

}
