/*
 * Decodes a three-byte time block into hour, minute, holiday and day-of-week fields, once per
 * instance. showBlockDetail decodes on demand, while getTime and getDOW throw unless decodeBlock
 * has already run.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTrace;

public class CcnTimeBlock extends CcnBlock {
    private final static CJTrace trace = new CJTrace(CcnTimeBlock.class);
	 
	 int hour;
    int minute;
	 int holiday;
    int dow;
	 boolean decoded=false;

    public void decodeBlock() throws CommException {
        // Once decoded, later calls keep the stored fields and do not read the buffer again.
        if(decoded) return;

        // Fewer than three bytes cannot hold hour, minute and the packed byte. The contents are
        // traced only when a buffer exists, and a CommException is thrown in both cases.
        if(buffer == null || buffer.getBufferSize() < 3)  {
            String msg = "Buffer is not large enough to contain a valid time. "+(buffer == null ? "" : CJIO.byteArrayToString(buffer.getData()));
            if(buffer!=null)
                trace.info(msg);
            throw new CommException(msg, CommException.BUFFER_NO_MORE_DATA);
        }

		  hour = buffer.readByte() & 0xff;
		  minute = buffer.readByte() & 0xff;

		  int temp = buffer.readByte() & 0xff;

		  //holiday is the high 4 bits, day of week the low 4 bits
		  holiday = (temp & 0xf0) >> 4;
		  // For a packed byte of 0x25, holiday is 2 and day of week is 5.
		  dow = temp & 0xf;

        decoded=true;
	 }

    @Override
    public String showBlockDetail() throws CommException {
		  if(!decoded) decodeBlock();
		  return ""+hour+":"+minute+" "+dow+" holiday: "+holiday;
    }

    public CJTimeContent getTime()
    {
        if(!decoded)
            throw new CJRuntimeException("Block must be decoded before using.");

        // Only hour and minute come from the block; the other two arguments are zero.
        CJTimeContent tc = new CJTimeContent(hour, minute, 0, 0);
        return tc;
    }
    public int getDOW()
    {
        if(!decoded)
            throw new CJRuntimeException("Block must be decoded before using.");
        return dow;
    }
}
