/*
 * Reads the controller's current time as a timestamp. It combines block 2, decoded as a time
 * block, with block 3, decoded as a date block, and takes the day of week from the time block.
 * Point and alarm lists are not offered: both list methods here throw
 * UnsupportedOperationException.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJDateContent;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeContent;
import com.callazo.green.common.CJTimeStamp;
import com.callazo.green.common.CJTrace;

import java.util.List;

public class CcnTimeTable extends CcnTable {

    private final static CJTrace trace = new CJTrace(CcnTimeTable.class);
	 
	 /**
	  * Cached after the first successful read and returned on later calls without reading again.
	  */
	 CJTimeStamp ts = null;

	 protected CcnTimeTable(CcnClientRequestProcessor service, CcnHeader header, int bus, int address, int instance){
		  super(service, header, bus, address, instance);
	 }
	 

    public List getPointList(boolean refresh) throws CJException {
		  throw new UnsupportedOperationException("No points for an alarm history table, use the getAlarmList instead");
	 }

	 @Override
	 public List getAlarmList() throws CJException {
		  throw new UnsupportedOperationException("No points for an alarm history table, use the getAlarmList instead");
	 }

	 public CJTimeStamp getTimeStamp() {
		 if(ts == null){
			 try {
				 CcnTimeBlock tb = (CcnTimeBlock)readTableBlock(bus, address, 2, instance);
				 CcnDateBlock db = (CcnDateBlock)readTableBlock(bus, address, 3, instance);

				 tb.decodeBlock();
				 db.decodeBlock();
				 CJDateContent dc = db.getDate();
				 CJTimeContent tc = tb.getTime();
				 dc.dayOfWeek = tb.getDOW();
				 ts = new CJTimeStamp(dc, tc);
			}
			catch(CJException e) {
			    if(trace.on)
				trace.error("Could not read time stamp.", e);
			}

		 }

		 return ts;
	 }
}
