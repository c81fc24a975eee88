package com.callazo.green.comm.ccn;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;

/**
 * A CCN Date block block has a lenght of 3 bytes. It has Day, Month, Year fields, in that order.
 * The year is only two digits. Anything less than 50 is assumed to be 20xx
 * and year >= 50 are assumed to be 19xx.
 *
 */

public class CcnDateBlock extends CcnBlock 
{
    private static final CJTrace trace = new CJTrace(CcnDateBlock.class);
    int dayOfMonth;
    int month;
    int year, fullyear;
    
    boolean decoded = false;

    /**
     * Decodes the block portion that is local to this class. This function must
     * be called to process the read information and initialize the block data items.
     *
     */

    public void decodeBlock()throws CommException
    {
        if( decoded )
            return;
        // A date needs at least three bytes: day, month and two-digit year.
        if( buffer==null || buffer.getBufferSize()<3 )
        {
            String msg = "Buffer is not large enough to contain a valid date. " +
                (buffer != null ? CJIO.byteArrayToString(buffer.getData()) : "");
            if( buffer!=null )
                trace.info( msg );
            throw new CommException(msg, CommException.BUFFER_NO_MORE_DATA);
        }

        // Masking reads each byte as unsigned, 0..255.
        dayOfMonth = buffer.readByte()&0x0FF;
        month = buffer.readByte()&0x0FF;
        year = buffer.readByte()&0x0FF;

        // adjust year to 4 digits: below 50 is 20xx, otherwise 19xx
        // 87 ==> 1987, 6 ==> 2006
        if( year < 50 )
            fullyear = 2000+year;
        else
            fullyear = 1900+year;

        // Once set, decoded makes later calls return early, so the three bytes are read only once.
        decoded = true;
    }
    
    /**
     * Displays the block detail for analysis
     *
     * @return the date as string in M-D-YY format
     * @throws CommException
     */
    public String showBlockDetail() throws CommException
    {
        if( ! decoded )
            decodeBlock();
        // The two-digit year is shown as read, e.g. 3-7-87, not as the four-digit year.
        return "" + month + "-" + dayOfMonth + "-" + year;
    }
    
    
    /**
     * This method will return the date of the decoded ccn block.
     *
     * @return A date in the CJDateContent class, with a four digit year.
     */
    public CJDateContent getDate()
    {
        // getDate does not decode on demand; decodeBlock or showBlockDetail must run first.
        if( ! decoded )
            throw new CJRuntimeException("Block must be decoded before using. ");

        // The trailing -1 passes no day-of-week to CJDateContent.
        CJDateContent dc = new CJDateContent(fullyear, month, dayOfMonth,-1);
        return dc;
    }
}
