package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetObjectEx;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.ReadRangeData;
import com.callazo.green.comm.bacnet.protocol.ReadRangeResult;
import com.callazo.green.common.CJTimeStamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public class TrendObject implements BACnetObjectEx
{
	private int objid = -1;
	private String name = "Trend";
	private String desc = "Trend Log Object";

	private boolean log_enable = true;
	private CJTimeStamp start_time = new CJTimeStamp();
	private CJTimeStamp stop_time = new CJTimeStamp();
	private int interval = 60;
	private boolean stop_when_full = false;
	private int buffer_size = 2000;
	private int record_count = 0;
	private long total_record_count = 0;

	private Date startDate;
	private Date endDate;
	private int[] seed = { 0,1,2,3,4,5,6,7,8,9};

	private List<ReadRangeData> fullBuffer;

	private short[] requiredPropidArray = {75,  // object-identifier
	                                       77,  // object-name
	                                       79,  // object-type
	                                       133, // log-enable
	                                       144, // stop-when-full
	                                       126, // buffer-size
	                                       141, // record-count
	                                       145, // total-record-count
	                                       36,  // event-state
	                                       131}; // log-buffer

	private short[] optionalPropidArray = {  28,  // description
	                                         142, // start-time
	                                         143, // stop-time
	                                         132, // log-device-object-property
	                                         134, // log-interval
	                                         168 }; // profile-name


	public TrendObject()
	{
		// The default object uses instance 0, so its name matches its identifier.
		name = name + " 0";
		// 20 is the trend-log object type
		objid = BACnet.makeObjid(20, 0);
	}
	public TrendObject(int instance)
	{
		name = name + " " + instance;
		objid = BACnet.makeObjid(20, instance);
	}


	@Override
	public int getObjid() {
		return objid;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Only the identifier changes here. The name keeps the instance it was built with.
	 */
	public void setInstance(int instance)
	{
		objid = BACnet.makeObjid(20, instance);
	}
	public void setName(String name) {
		this.name = name;
	}

	public String getDesc()
	{
		return desc;
	}
	public void setDesc(String desc)
	{
		this.desc = desc;
	}

	@Override
	public short[] getAllPropids() {
		return BACnet.concatArrays(getRequiredPropids(), getOptionalPropids());
	}

	@Override
	public short[] getRequiredPropids() {
		return requiredPropidArray;
	}

	@Override
	public short[] getOptionalPropids() {
		return optionalPropidArray;
	}


	@Override
	public void encodeProperty(BACnetPacket p, final int propid, final int index) throws CommException {
		switch(propid) {

		case 75: // object-identifier
			p.encodeObjectId(-1, getObjid());
			break;
		case 79: // object-type
			p.encodeEnumerated(-1, 20);
			break;
		case 77: // object-name
			p.encodeCharacterString(-1, getName(), (byte)0);
			break;
		case 28: // description
			p.encodeCharacterString(-1, getDesc(), (byte)0);
			break;
		case 133: // log-enable
			p.encodeBoolean(-1, log_enable);
			break;
		case 131: // log-buffer
			// Reading the log buffer with ReadProperty is refused. Its records are served only
			// through the getResults methods.
			throw new BACnetErrorException( BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_READ_ACCESS_DENIED, null, -1, objid, propid, index, -1);
		case 36: // event-state
			p.encodeEnumerated(-1, 0);
			break;
		case 132: // log-device-object-property
			// Nothing is encoded for this property, so the reply carries no value for it.
			break;
		case 134: // log-interval
			//specified in hundredths, so we must multiply by 100
			p.encodeUnsigned(-1, interval * 100);
			break;
		case 144: // stop-when-full
			p.encodeBoolean(-1, stop_when_full);
			break;
		case 126: // buffer-size
			p.encodeUnsigned(-1, buffer_size);
			break;
		case 142: // start-time
			p.encodeDateTime(-1, start_time);
			break;
		case 143: // stop-time
			p.encodeDateTime(-1, stop_time);
			break;
		case 141: // record-count
			p.encodeUnsigned(-1, record_count);
			break;
		case 145: // total-record-count
			p.getAsnBuffer().encodeUnsignedAsLong(-1, total_record_count);
			break;
		case 168: // profile-name
			p.encodeCharacterString(-1, "Profile Name", (byte)0);
			break;

		default:
			throw new BACnetErrorException( BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_UNKNOWN_PROPERTY, null, -1, objid, propid, index, -1);
		}

		/* No object currently allows indexing, so if it gets here, it is an error... */
		if(index != -1)
			throw new BACnetErrorException( BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, "" , -1, objid, propid, index, -1);

		return;
	}

	@Override
	public void loadProperties(Properties p)
	{
		
	}
	@Override
	public void decodeProperty(BACnetPacket p, final int propid, final int index

			, int priority
			) throws CommException {

		switch(propid) {

		case 28: /* description, optional */
			desc = p.decodeCharacterString(-1);
			return;

		case 133: // log-enable
			log_enable = p.decodeBoolean(-1);
			return;

		case 134: // log-interval
		{
			/* specified in hundredths */
			int hunds_interval = p.decodeUnsigned(-1);
			// Values below 100 hundredths round down to 0 s and are rejected. Any remainder is
			// dropped, so 150 becomes 1 s.
			if(hunds_interval / 100 <= 0)
			{
				throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_VALUE_OUT_OF_RANGE, "Log Interval must be at least one second.");
			}
			interval = hunds_interval / 100;
			return;
		}

		case 142: // start-time
		{
			start_time = p.getAsnBuffer().decodeDateTime(-1);

			return;
		}

		case 143: // stop-time
		{
			stop_time = p.getAsnBuffer().decodeDateTime(-1);
			return;
		}

		case 141: // record-count
		{	
			int rc = p.decodeUnsigned(-1);
			// Writing zero clears record_count only. total_record_count is kept.
			if(rc == 0)
			{
				record_count = 0;
				return;
			}
			else
			{
				throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_VALUE_OUT_OF_RANGE, "Record Count is writable to value of zero only.");
			}
		}			

		default:
			// Writable properties that arrive with an index are accepted here without an index
			// check. Only read-only properties get the not-an-array error.
			if(index != -1)
				throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY, "", -1, objid, propid, index, -1);

			throw new BACnetErrorException( BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_WRITE_ACCESS_DENIED, "", -1, objid, propid, index, -1);
		}	    
	}

	@Override
	public void decodeAddListElement(BACnetPacket p, int propid, int index) throws CommException
	{

		throw new BACnetErrorException( BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, "", -1, objid, propid, index, -1);
	}

	@Override
	public void decodeRemoveListElement(BACnetPacket p, int propid, int index) throws CommException
	{
		throw new BACnetErrorException( BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, "", -1, objid, propid, index, -1);
	}
    
	@Override
	public String tsProperty(int propid, int index) {    
		switch(propid) {
		case 75: // object-identifier
			return BACnetDebug.tsObjid(objid);
		case 77: // object-name
			return (getName());
		case 79: // object-type
			return "trend-log";
		case 131: // log-buffer
			return "(log-buffer)";
		case 36: // event-state
			return BACnetDebug.tsEventState(0);

		case 28: // description
			return desc;

		case 133: // log-enable
			return (log_enable ? "true" : "false");

		case 144: // stop-when-full
			return (stop_when_full ? "true" : "false");

		case 126: // buffer-size
			return "" + buffer_size;
		case 141: // record-count
			return "" + record_count;
		case 145: // total-record-count
			return "" + total_record_count;
		case 168: // profile-name
			return "Profile Name";
		default:
			return "(unknown property)";
		}
	}
    
	public void incrementRecordCount() {

		// record_count has no upper bound here and grows past buffer_size.
		record_count++;
		// The check runs before incrementing, so the total reaches 4294967296 once before it wraps
		// back to 1 on the next call.
		if(total_record_count > 4294967295L) 
			total_record_count = 0;
		total_record_count++;    
	}

	// Read-range record holding a time stamp and an unsigned value
	public static class UnsignedReadRangeData implements ReadRangeData {
		Date time;
		int value;
		ASNBuffer result;

		public UnsignedReadRangeData(Date date, int val) {
			this.time = date;
			this.value = val;
			this.result = null;
		}

		@Override
		public ASNBuffer getASNBuffer() throws CommException {
			// The encoding is built on first request and reused after that. It holds the timestamp
			// under tag 0 and the value wrapped in tag 1, encoded as context tag 4.
			if ( result == null ) {
				result = new ASNBuffer(20);
				// time stamp constructing
				CJTimeStamp ts = new CJTimeStamp(time);
				result.encodeDateTime(0, ts);
				result.encodeOpen(1);
				result.encodeUnsigned(4, value);
				result.encodeClose(1);
			}
			return result;
		}

		@Override
		public Date getTime() {
			return time;
		}

		@Override
		public String getStringValue() {
			return Integer.toString(value);
		}
	}

	// Creates encoded bacnet data for each time given
	private ReadRangeData getUnsEncodedData(final Date time, final int value) {
		return new UnsignedReadRangeData(time, value);
	}

	private Date getNextTime(final Date time) {
		// Each record is one interval later. With interval 60, the next time is 60,000 ms on. The
		// int product wraps for intervals over about 24 days.
		return new Date(time.getTime() + interval * 1000);
	}

	// Always rejects the request
	public ReadRangeResult getResultsUnknown() throws CommException {
		throw new BACnetErrorException( BACnetErrorException.ERROR_SERVICES, BACnetErrorException.ERROR_SERVICE_REQUEST_DENIED, "", -1, -1, -1, -1, -1);
	}

	// Used to support getResults Reads that start at given time and return count records
	public ReadRangeResult getResultsByTime(CJTimeStamp startTimeStamp, int count) throws CommException {
		CJTimeStamp endTimeStamp = null;
		// A timestamp with every field unspecified plus a negative count means "the last |count|
		// intervals ending now". With count -5 and interval 60, the start is now minus 300 s.
		if(startTimeStamp.hasANYFields() && (count < 0)) {//All Undefined fields, count specified
			endTimeStamp = new CJTimeStamp(new Date());
			// Milliseconds are computed in int. interval * 1000 * count wraps once its magnitude
			// passes about 2.1 billion.
			CJTimeStamp tmp = new CJTimeStamp(new Date(endTimeStamp.getDate().getTime() + interval * 1000 * count));
			startTimeStamp = tmp;		  
		}
		else if(startTimeStamp.hasANYFields()) { //All Undefined fields, no count specified
			return getResultsAll();	  
		}
		else {
			if(count > 0) {
				CJTimeStamp tmp = new CJTimeStamp(new Date(startTimeStamp.getDate().getTime() + interval * 1000 * count));
				endTimeStamp = tmp;
			}
			else {
				// count will be negative here...
				endTimeStamp = startTimeStamp;
				// Count is zero or negative here. The given time becomes the end and the start
				// moves back |count| intervals. A zero count gives an empty range.
				CJTimeStamp tmp = new CJTimeStamp(new Date(endTimeStamp.getDate().getTime() + interval * 1000 * count));
				startTimeStamp = tmp;					
			}		  
		}
		return getResultsByRange(startTimeStamp,endTimeStamp);
	}

	// Used to support getResults by Sequence
	public ReadRangeResult getResultsBySequence(int refindex, int count) throws CommException {
		ReadRangeResult r = getResultsByPosition(refindex, count);
		return r;
	}

	private int calcIndex(Date time) {
		// Record index is whole intervals elapsed since startDate. With interval 60 and a time 150
		// s after startDate, 150000 / 60000 = 2. The difference is divided as a long before the
		// cast to int.
		return (int)((time.getTime() - startDate.getTime()) / (interval * 1000L));
	}

	// Used to support getRecords Read from start time till end time
	public ReadRangeResult getResultsByRange(CJTimeStamp startTimeStamp, CJTimeStamp endTimeStamp) throws CommException {
		if(startTimeStamp.hasANYFields() && endTimeStamp.hasANYFields()) {
			return getResultsAll();	      
		}

		// Not all undefined fields, but if we are here, neither is all undefined
		boolean first = true;
		boolean last = false;
		boolean hasMore = true;
		int refindex = 0;
		int count = 0;

		// The start is unspecified. The start is set buffer_size intervals before the end, and
		// refindex and count are only set when that falls before startDate. Otherwise both stay 0
		// and the result is empty.
		if(startTimeStamp.hasANYFields()) {
			CJTimeStamp tmp = new CJTimeStamp(new Date(endTimeStamp.getDate().getTime() - interval * 1000L * buffer_size));
			startTimeStamp = tmp;
			if(startTimeStamp.getDate().getTime() < startDate.getTime()) {
				refindex = 0;
				count = calcIndex(endTimeStamp.getDate());
			}
		}
		else if(endTimeStamp.hasANYFields()) {
			if(startTimeStamp.getDate().getTime() <= startDate.getTime()) {
				refindex = 0;
				count = buffer_size;
			}
			else {
				refindex = calcIndex(startTimeStamp.getDate());
				count = buffer_size - refindex;
			}
		}
		else {
			refindex = calcIndex(startTimeStamp.getDate());
			int endindex = calcIndex(endTimeStamp.getDate());
			count = endindex - refindex;
		}

		// Clamping keeps the subList bounds inside 0..fullBuffer.size(). Otherwise subList would
		// throw for out-of-range or reversed bounds.
		if(refindex < 0) {
			refindex = 0;
		}//End if
		if(refindex > fullBuffer.size()) {
			refindex = fullBuffer.size();
		}
		if(count < 0) {
			count = 0;
		}
		first = (refindex == 0);

		if(count > fullBuffer.size()) {
			last = true;
			hasMore = false;
			count = fullBuffer.size();
		}
		// A window running past the end is cut back to the records that exist, and it then reports
		// no more data.
		if(count + refindex >= fullBuffer.size()) {
			last = true;
			hasMore = false;
			count = fullBuffer.size() - refindex;
			if(count < 0) {
				count = 0;
			}//EndIf	  
		}//EndIf
		List<ReadRangeData> data = fullBuffer.subList(refindex, count+refindex);
		ReadRangeResult result = new ReadRangeResult(data, first, last, hasMore, refindex);

		return result;

	}

	public ReadRangeResult getResultsAll() throws CommException {
		boolean first = true;
		boolean last = true;
		boolean hasmore = false;      
		List<ReadRangeData> data = fullBuffer;
		// A reference index of -1 marks a result not tied to any position.
		ReadRangeResult result = new ReadRangeResult(data, first, last, hasmore, -1);
		return result;	  
	}

	// Used to support original version of getResults return count records begining at specified index
	public ReadRangeResult getResultsByPosition(int refindex, int count) throws CommException {
		boolean first = (refindex == 1);

		int abscount = Math.abs(count);

		// Positions count from 1 here, so reaching buffer_size - refindex marks the last record.
		boolean last = (abscount >= (buffer_size-refindex)); // exclusive because indexes start at 1;
		boolean hasmore = false;

		if(last == false) {
			if(abscount > buffer_size)
				hasmore= true;
		}//EndIf
		int endindex = Math.min(refindex - 1 + abscount, buffer_size);

		int size = fullBuffer.size();
		// Both ends are clamped to 0..size, and the end is kept at or after the start, so subList
		// never throws. The 1-based start position is converted to a 0-based list offset.
		int startindex = Math.max(0, Math.min(refindex - 1, size));
		endindex = Math.max(startindex, Math.min(endindex, size));

		List<ReadRangeData> data = fullBuffer.subList(startindex, endindex);
		ReadRangeResult result = new ReadRangeResult(data, first, last, hasmore, refindex);
		return result;
	}

	// Fills data for just the particular pass
	// This can be called either to fill entire set or portion determined by refindex
	private List<ReadRangeData> fillData(int refindex, Date startTime, int size) {
		List<ReadRangeData> data = new ArrayList<ReadRangeData>(10);
		Date lastTime = startTime;
		// start wherever we need to offset by our refindex
		// i.e.  if refindex is 11, we should start in our seed at index:  11 % 10 = 1;
		int startseed = refindex % seed.length;
		for(int i=startseed; i<seed.length; i++) {
			Date nexttime = getNextTime(lastTime);
			lastTime = nexttime;
			data.add(getUnsEncodedData(nexttime, seed[i]));
		}//EndFor

		// The first loop always adds at least one record, so a requested size smaller than what it
		// adds still returns that many records.
		while(data.size() < size) {
			for(int i=0; i<seed.length; i++) {
				Date nexttime = getNextTime(lastTime);
				lastTime = nexttime;
				data.add(getUnsEncodedData(nexttime, seed[i]));
				if(data.size() == size) 
					break;            
			}//EndFor	     
		}
		return data;
	}
    
	public void setInterval(int interval) {
		this.interval = interval;
	}
	public int getInterval() {
		return this.interval;
	}
    
	public void setBufferSize(int buffersize) {
		this.buffer_size = buffersize;
	}
	public int getBufferSize() {
		return this.buffer_size;
	}
    
	public long getTotalRecordCount() {
		return this.total_record_count;
	}

	public void calculateDateLimitsOnDataAvailable() {
		endDate = new Date();
		// startDate lies buffer_size intervals before now. With defaults 2000 * 60 * 1000 =
		// 120,000,000 ms, about 33 hours. The product is computed in long arithmetic.
		startDate = new Date(endDate.getTime() - (long)buffer_size*interval*1000);
		// fullBuffer is only set here. Every getResults method except getResultsUnknown reads it,
		// so this must run first.
		fullBuffer = fillData(0, startDate, buffer_size);
	}//End calculateDateLimitsOnDataAvailable
    
  
    
  // Main for test of trendlog class
  public static void main(String[] args) {
    TrendObject tl = new TrendObject(1);
    tl.calculateDateLimitsOnDataAvailable();
    
    CJTimeStamp start = new CJTimeStamp(new Date());

    try {
      ReadRangeResult results = tl.getResultsByTime(start, 50);
      List<ReadRangeData> resultsList = results.getData();
      for( ReadRangeData rrd : resultsList) {
        System.out.println(rrd.getTime() + " -> " + rrd.getStringValue());
      }//EndFor              
    } catch (CommException e) {
      e.printStackTrace();
    }//EndCatch
  }//End main

}
