package com.callazo.green.comm.ccn;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;

/**
 * Descriptions are always in blocks 10 through 15.
 * All description lengths are 24 bytes and the block starts with 12 bytes of header.
 * So the first (0) description starts at position 12 (0x0c), the second starts at 36 etc.
 *
 */

public class CcnDescriptions extends CcnBlock 
{
    private static final CJTrace trace = new CJTrace(CcnDescriptions.class);

    /** Number of bytes allocated to a single description */
    public static final int DESC_SIZE = 24;

    /**
     * The block starts with 12 bytes of header.
     *
     */
    private int calculateOffset(int localposition)
    {
        // Position 0 starts at byte 12 and position 2 at 2*24+12 = 60.
        return localposition*DESC_SIZE + 12;
    }

    /**
     * Get a description by its position within this block.
     * Use getLocalPosition to convert a global description position to a position within its block.
     *
     *
     * @param position 0 based position of description to retriece
     * @return  The non null string of length 0 <= length <= 24
     * @throws CommException
     */
    public String getDescription(int position) throws CommException
    {     
        final int offset = calculateOffset(position);
        // Each call moves the read cursor to the description's offset, so callers cannot rely on
        // its earlier position.
        buffer.setReadCursor(offset);
        return buffer.decodeCharString(DESC_SIZE);
    }

    public void setDescription(int position, String value) throws CommException
    {
        int offset = calculateOffset(position);

        // move the write cursor to the description, restore it afterwards
        int savedTail = buffer.getWriteCursor();
        buffer.setWriteCursor(offset);

        // A null value writes nothing, and the existing description stays as it was.
        if( value!=null )
        {
            // make sure string is correct length
            String paddedValue = CJIO.formatToLength(value, DESC_SIZE, true);

            buffer.encodeCharString(paddedValue);
        }

        buffer.setWriteCursor(savedTail);
    }


    public String showBlockDetail() throws CommException
    {
        StringBuffer result = new StringBuffer();

        int i = 0;
        // The loop stops when the read cursor reaches the end of the buffer, which getDescription
        // advances 24 bytes at a time.
        while( buffer.hasMore() )
        {
            final String description = getDescription(i);
            result.append("Description " + i + ": ");
            result.append(description);
            result.append(" size=" + description.length());
            result.append("\r\n");
            i++;
        }

        return result.toString();
    }

    /**
     * Given a global description starting position return the correct block
     * number that contains this description. If the position fits in the the
     * allocated memory for a particular block then it returns that number, otherwise
     * it returns the start id.
     *
     * @param astartingPos  global position of the point in the set of descriptions
     * @param header        ccnheader
     * @return  the ccnd block number (ie. real block number, 10-15) for this point.
     */
    public static int getDescriptionBlockNum(CcnHeader header, int astartingPos)
    {
        int lp = astartingPos;

        // Blocks 10 to 15 are scanned in order, each holding blockSize/24 descriptions; any
        // leftover bytes hold no description.
        for( int i=0; i<6; i++ )
        {
            final int size = header.getBlockSize(10 + i);
            final int numbDesc = size / DESC_SIZE;

            if (lp < numbDesc)
                return 10 + i;
            lp -= numbDesc;
        }
        // position not found in any block
        return 10;
    }

    /**
     * Uses the same walk as getDescriptionBlockNum; with blocks holding 5 and 4 descriptions,
     * global position 7 is position 2 in block 11.
     */
    public static int getLocalPosition(CcnHeader header, int astartingPos)
    {
        int lp = astartingPos;


        for( int i=0; i<6; i++ )
        {
            final int size = header.getBlockSize(10 + i);
            final int numbDesc = size / DESC_SIZE;

            if( lp < numbDesc )
                break;

            lp -= numbDesc;
        }

        return lp;
    }
}
