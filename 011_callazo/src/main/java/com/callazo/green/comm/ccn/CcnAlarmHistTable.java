/*
 * A table that holds alarm history. Instead of points it yields a list of CcnAlarm records, read
 * from the device once and then cached.
 */
package com.callazo.green.comm.ccn;

import com.callazo.green.common.CJException;

import java.util.ArrayList;
import java.util.List;

public class CcnAlarmHistTable extends CcnTable {

	List alarmList = null;
	
	protected CcnAlarmHistTable(CcnClientRequestProcessor service,
			CcnHeader header, int bus, int address, int instance) {
		super(service, header, bus, address, instance);
	}

	@Override
	public boolean isAlarmTable(){
		return true;
	}
	
	@Override
	public List getPointList(boolean refresh, Object[] directorBytes,
	        Object[] langText, boolean systemInMetric)
		   throws CJException
	{ throw new UnsupportedOperationException("No points for an alarm history table, use the getAlarmList instead"); }
	
	@Override
	public List getAlarmList() throws CJException{
		// The first call reads the alarms, and later calls return the cached list without reading
		// the device again.
		if (alarmList == null)
			return loadAlarmHistDef();
		else return alarmList;
	}

	protected List loadAlarmHistDef()
	   throws CJException
	{
		// The list is assigned before any block is read, so if a read throws, the next
		// getAlarmList returns whatever was gathered up to that point.
		alarmList = new ArrayList();
	
		int numBlocks = getHeader().getNumberBlocks();
		
		// Alarms start at block 3 and run through the last block inclusive. The first record with
		// an empty device name ends the scan, so blocks after it are not read.
		for (int i = 3; i <= numBlocks; i++) {
			CcnBlock block = readTableBlock(bus, address, i, instance);
			
			CcnAlarm alarmBlock = new CcnAlarm();
			alarmBlock.loadData(block);
			if (!alarmBlock.isValid()){
				break;
			}
			alarmList.add(alarmBlock);
		}
		return alarmList;
	}
}
