/*
 * Implements a BACnet trend-log object that answers property reads and writes and serves ReadRange
 * requests from an in-memory list of generated sample records. Reads go through encodeProperty and
 * writes through decodeProperty, which uses ObjectHelper to tell a read-only property from an
 * unknown one. calculateDateLimitsOnDataAvailable must run before any getResultsBy... or
 * getResultsAll call, because it sets startDate and fills fullBuffer, which are null until then.
 * Time-based queries turn timestamps into list indexes with calcIndex and slice fullBuffer, while
 * position queries slice it directly.
 */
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

public class TrendObject implements BACnetObjectEx{
	private ObjectHelper oh;
	
	private int      instance = 0;
	private int      objid = -1;
	private String   name = "Trend";
	private String   desc = "Trend Log Object";
	private boolean  log_enable = true;
	private CJTimeStamp start_time = new CJTimeStamp();
	private CJTimeStamp stop_time  = new CJTimeStamp();
	/**
	 * Log interval in whole seconds; it is sent on the wire in hundredths of a second and also
	 * spaces the generated records.
	 */
	private int  interval = 60;
	private boolean stop_when_full = false;
	private int buffer_size = 2000;     // records in my current test implementation
	/**
	 * Records since the last reset to zero; incrementRecordCount does not cap it at buffer_size.
	 */
	private int record_count = 0;
	private long total_record_count = 0;
	private byte[] status_flags = {0,0,0,0};

	public enum EventStateValues { NORMAL, FAULT, OFFNORMAL, HIGH_LIMIT, LOW_LIMIT, LIFE_SAFETY_ALARM };
	private EventStateValues event_state = EventStateValues.NORMAL;
	
	public enum LoggingTypeValues { POLLED, COV, TRIGGERED };
	private LoggingTypeValues logging_type = LoggingTypeValues.POLLED;
	private Date startDate;
	private Date endDate;
	/**
	 * Sample values cycled in order by fillData to make the record values.
	 */
	private int [] seed = {0,1,2,3,4,5,6,7,8,9};
	/**
	 * Generated records, oldest first, built by calculateDateLimitsOnDataAvailable; every
	 * ReadRange slice is a subList view of this list.
	 */
	private List<ReadRangeData> fullBuffer;
	
	/**
	 * With instance still 0, the name becomes "Trend 0" and the object id uses instance 0.
	 */
	public TrendObject(){
		name += (" " + instance); 
		objid = BACnet.makeObjid(BACnet.OBJTYPE_TRENDLOG, instance);
		oh = new ObjectHelper(this, "TRN", instance);
	}
	
	/**
	 * The argument goes into the name, object id and helper, but the instance field keeps 0 until
	 * setInstance is called.
	 */
	public TrendObject(int instance){
		name += (" " + instance); 
		objid = BACnet.makeObjid(BACnet.OBJTYPE_TRENDLOG, instance);
		oh = new ObjectHelper(this, "TRN", instance);
	}
	
	public int getObjid(){
		return objid;
	}
	
	public String getName(){
		return name;
	}
	
	public Date getStartDate() {
		return startDate;
	}
	
	/**
	 * Rebuilds the object id and helper for the new instance; the name keeps the suffix it was
	 * given at construction.
	 */
	public void setInstance(int instance){
		this.instance = instance;
		objid = BACnet.makeObjid(BACnet.OBJTYPE_TRENDLOG, instance);
		oh = new ObjectHelper(this, "TRN", instance);
	}
	
	public void setName(String name){
		this.name = name;
	}
	
	public String getDesc(){
		return desc;
	}
	
	public void setDesc(String desc){
		this.desc = desc;
	}
	
	public void loadProperties(Properties p){
		return;
	}
	
	/**
	 * Returned as the field arrays themselves, not copies, so a caller that changes an element
	 * changes what this object reports.
	 */
	private short[] requiredPropidArray = {75, 77, 79, 133, 144, 126, 141, 145, 36, 131, 111, 197};
	
	private short[] optionalPropidArray = {28, 142, 143, 132, 134, 168};
	
	public short[] getAllPropids(){
		return BACnet.concatArrays(getRequiredPropids(), getOptionalPropids());
	}
	
	public short[] getRequiredPropids(){
		return requiredPropidArray;
	}
	
	public short[] getOptionalPropids(){
		return optionalPropidArray;
	}
	
	/**
	 * Each supported property is written to p before the index check below, so a request with an
	 * array index fails with not-an-array after the value was already encoded.
	 */
	public void encodeProperty(BACnetPacket p, int propid, int index) throws CommException{
		switch (propid){
		case BACnet.PropertyId.OBJECT_IDENTIFIER:
			p.encodeObjectId(-1, getObjid());
			break;
			
		case BACnet.PropertyId.OBJECT_NAME:
			p.encodeCharacterString(-1, getName(), (byte) BACnet.ANSI_X34);
			break;

		case BACnet.PropertyId.DESCRIPTION:
			p.encodeCharacterString(-1, getDesc(), (byte) BACnet.ANSI_X34);
			break;
						
		case BACnet.PropertyId.OBJECT_TYPE:
			p.encodeEnumerated(-1, 20);
			break;	

		case BACnet.PropertyId.ENABLE:		// log-enable
			p.encodeBoolean(-1, log_enable);
			break;

		case BACnet.PropertyId.START_TIME:
			p.encodeDateTime(-1, start_time);
			break;

		case BACnet.PropertyId.STOP_TIME:
			p.encodeDateTime(-1, stop_time);
			break;
		
		case BACnet.PropertyId.STOP_WHEN_FULL:
			p.encodeBoolean(-1, stop_when_full);
			break;
			
		case BACnet.PropertyId.LOG_INTERVAL:
			// Converts seconds to hundredths, for example the default 60 is sent as 6000.
			p.encodeUnsigned(-1, interval * 100);
			break;
			
		case BACnet.PropertyId.BUFFER_SIZE:
			p.encodeUnsigned(-1, buffer_size);
			break;
			
		case BACnet.PropertyId.RECORD_COUNT:
			p.encodeUnsigned(-1, record_count);
			break;
			
		case BACnet.PropertyId.TOTAL_RECORD_COUNT:
			p.getAsnBuffer().encodeUnsignedAsLong(-1, total_record_count);
			break;
			
		case BACnet.PropertyId.LOG_BUFFER:
			throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
					BACnetErrorException.ERROR_READ_ACCESS_DENIED, null, -1, objid, propid, index, -1);
			
		// Listed as supported, but nothing is encoded here.
		case BACnet.PropertyId.LOG_DEVICE_OBJECT_PROPERTY:		// listed as supported, but no value is encoded
			break;
			
		case BACnet.PropertyId.PROFILE_NAME:
			p.encodeCharacterString(-1, "Profile Name", (byte) BACnet.ANSI_X34);
			break;
			
		case BACnet.PropertyId.STATUS_FLAGS:
			p.encodeBitString(-1, status_flags, 4);
			break;
			
		case BACnet.PropertyId.EVENT_STATE:
			p.encodeEnumerated(-1, event_state.ordinal());
			break;
			
		case BACnet.PropertyId.LOGGING_TYPE:
			p.encodeEnumerated(-1, logging_type.ordinal());
			break;
			
		default:
			throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
					BACnetErrorException.ERROR_UNKNOWN_PROPERTY, null, -1, objid, propid, index, -1);
		}
		// None of these properties is an array, so any index other than -1 is refused.
		if (index != -1){
				throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
					"", -1,	objid, propid, index, -1);
		}
	}

	/**
	 * Only the cases below are writable; for them the index is not checked, and every other
	 * property ends in an error from the default branch.
	 */
	public void decodeProperty(BACnetPacket p, int propid, int index, int priority) throws CommException{
		switch (propid){
		case BACnet.PropertyId.DESCRIPTION:
			desc = p.decodeCharacterString(-1);
			return;
			
		case BACnet.PropertyId.ENABLE:		// log-enable
			log_enable = p.decodeBoolean(-1);
			return;
			
		case BACnet.PropertyId.START_TIME:
			start_time = p.getAsnBuffer().decodeDateTime(-1);
			return;
			
		case BACnet.PropertyId.STOP_TIME:
			stop_time = p.getAsnBuffer().decodeDateTime(-1);
			return;
			
		case BACnet.PropertyId.LOG_INTERVAL:
			int hunds_interval = p.decodeUnsigned(-1);
			// Values under 100 hundredths are refused; the rest are truncated to whole seconds, so
			// 150 becomes 1 and 6000 becomes 60.
			if (hunds_interval < 100){
				throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, 
						BACnetErrorException.ERROR_VALUE_OUT_OF_RANGE, "Log Interval must be at least one second.");
			}
			interval = hunds_interval / 100;
			return;
			
		case BACnet.PropertyId.RECORD_COUNT:
			int rc = p.decodeUnsigned(-1);
			// record count can only be reset to zero
			if (rc == 0){
				record_count = 0;
				return;
			}
			else {
				throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, 
						BACnetErrorException.ERROR_VALUE_OUT_OF_RANGE, "Record Count is writable to value of zero only.");
			}
				
		default:
			// Order matters here: an indexed write reports not-an-array before the helper decides
			// between write-denied for a supported property and unknown-property.
			if (index != -1){
				throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_PROPERTY_IS_NOT_AN_ARRAY,
					"", -1,	objid, propid, index, -1);
			}
			if (oh.propertySupported(propid)){
				throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY, BACnetErrorException.ERROR_WRITE_ACCESS_DENIED,
						null, -1, objid, propid, index, -1);
			}
			else{
				throw new BACnetErrorException(BACnetErrorException.ERROR_PROPERTY,
						BACnetErrorException.ERROR_UNKNOWN_PROPERTY, "", -1, objid, propid, index, -1);
			}
		}
	}
	
	public void decodeAddListElement(BACnetPacket p, int propid, int index) throws CommException{
		throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
				BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, "", -1, objid, propid, index, -1);
	}
	
	public void decodeRemoveListElement(BACnetPacket p, int propid, int index) throws CommException{
		throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
				BACnetErrorException.ERROR_PROPERTY_IS_NOT_A_LIST, "", -1, objid, propid, index, -1);
	}
	
	/**
	 * Gives a readable text form of a property for display, ignoring index; properties not listed
	 * fall through to "(unknown property)".
	 */
	public String tsProperty(int propid, int index){
		switch (propid){
		case BACnet.PropertyId.OBJECT_NAME:
			return getName();
			
		case BACnet.PropertyId.OBJECT_TYPE:
			return "trend-log";

		case BACnet.PropertyId.OBJECT_IDENTIFIER:
			return BACnetDebug.tsObjid(objid);

		case BACnet.PropertyId.DESCRIPTION:
			return desc;
			
		case BACnet.PropertyId.STATUS_FLAGS:
			return BACnetDebug.tsByteArray(status_flags, -1);

		case BACnet.PropertyId.EVENT_STATE:
			return BACnetDebug.tsEventState(0);

		case BACnet.PropertyId.PROFILE_NAME:
			return "Profile Name";	
			
		case BACnet.PropertyId.LOGGING_TYPE:
			return "Polled";
			
		case BACnet.PropertyId.ENABLE:
			return log_enable ? "true" : "false";
			
		case BACnet.PropertyId.STOP_WHEN_FULL:
			return stop_when_full ? "true" : "false";
			
		case BACnet.PropertyId.BUFFER_SIZE:
			return "" + buffer_size;
			
		case BACnet.PropertyId.RECORD_COUNT:
			return ""+ record_count;
			
		case BACnet.PropertyId.TOTAL_RECORD_COUNT:
			return "" + total_record_count;
			
		case BACnet.PropertyId.LOG_BUFFER:
			return "(log-buffer)";
			
		default:
			return "(unknown property)";
		}
 	}

	
	/**
	 * Adds one to both counters. The total resets to 0 only once it is already above 0xFFFFFFFF,
	 * then adds one, so 4294967295 becomes 4294967296 on one call and 1 on the next.
	 */
	public void incrementRecordCount(){
		record_count++;
		// total record count wraps around past the 32-bit unsigned range
		if (total_record_count > 0xFFFFFFFFL){
			total_record_count = 0;
		}
		total_record_count++;
	}
	
	
	/**
	 * Currently only dealing with encoding of Unsigned data type.  For other data types,
	 * make another implementation of ReadRangeData that changes the getASNBuffer method just to
	 * encode the data type properly.
	 */
	public static class UnsignedReadRangeData implements ReadRangeData{
		Date time;
		int value;
		ASNBuffer result;
		
		public UnsignedReadRangeData(Date date, int val){
			time = date;
			value = val;
			result = null;
		}
		public ASNBuffer getASNBuffer() throws CommException{
			if ( result == null ){
				result = new ASNBuffer(20);
				CJTimeStamp ts = new CJTimeStamp(time);
				// Encodes the timestamp under context tag 0, then the value as an unsigned with
				// context tag 4 inside opening and closing tag 1.
				result.encodeDateTime(0, ts);
				result.encodeOpen(1);
				result.encodeUnsigned(4,value);
				result.encodeClose(1);
			}
			return result;
		}
		public Date getTime() {
			return time;
		}
		public String getStringValue(){
			return Integer.toString(value);
		}
	}
	
	private ReadRangeData getUnsEncodedData(Date time, int value){
		UnsignedReadRangeData result = new UnsignedReadRangeData(time, value);
		return result;
	}
	
	private Date getNextTime(Date time){
		// Returns the time one interval later, for example 10:00:00 plus 60 seconds gives
		// 10:01:00.
		return new Date(time.getTime() + (interval * 1000));
	}
	
	/**
	 * Always refuses with service-request-denied, whatever the request.
	 */
	public ReadRangeResult getResultsUnknown() throws CommException {
		throw new BACnetErrorException(BACnetErrorException.ERROR_SERVICES,
				BACnetErrorException.ERROR_SERVICE_REQUEST_DENIED, "", -1, -1, -1, -1, -1);		
	}
	
	public ReadRangeResult getResultsByTime(CJTimeStamp startTimeStamp, int count) throws CommException {
		CJTimeStamp endTimeStamp;
		// Which branch runs depends on hasANYFields() of the start stamp and the sign of count;
		// the result is a start/end pair handed to getResultsByRange. For example, with interval
		// 60 and count -10 in the first branch, the window is the last 600000 ms before now.
		if(startTimeStamp.hasANYFields() && count<0){
			endTimeStamp = new CJTimeStamp(new Date());
			startTimeStamp = new CJTimeStamp(new Date(endTimeStamp.getDate().getTime() + (interval * 1000 * count)));
		}else if(startTimeStamp.hasANYFields() ){
			return getResultsAll();
		}else{
			// With a positive count the end lies count intervals after start; otherwise start
			// moves count intervals back and the old start becomes the end.
			if (count>0)
				endTimeStamp = new CJTimeStamp(new Date(startTimeStamp.getDate().getTime() + (interval * 1000 * count)));
			else{
				endTimeStamp = startTimeStamp;
				startTimeStamp = new CJTimeStamp(new Date(endTimeStamp.getDate().getTime() + (interval * 1000 *count)));
			}
		}
		return getResultsByRange(startTimeStamp,endTimeStamp);
	}
	/**
	 * Sequence numbers are treated as plain positions and passed to getResultsByPosition.
	 */
	public ReadRangeResult getResultsBySequence(int refindex, int count) throws CommException {
       return getResultsByPosition(refindex, count);
	}
	/**
	 * Counts whole intervals since startDate, for example 5 minutes after startDate with interval
	 * 60 gives 5; needs startDate to be set.
	 */
	protected int calcIndex(Date time){
		return (int)((time.getTime()-startDate.getTime())/(interval*1000L));	
	}
	
	// This method requires the following parameter values:
	// @startTimeStamp= Start time stamp
	// @endTimeStamp= Stop time stamp
	public ReadRangeResult getResultsByRange(CJTimeStamp startTimeStamp,
			CJTimeStamp endTimeStamp) throws CommException {
		// Converts the two stamps to a starting index and count, clamps them to fullBuffer, and
		// returns that slice with first, last and more-follows flags.
		if(startTimeStamp.hasANYFields()&&endTimeStamp.hasANYFields())
			return getResultsAll();
		boolean first = true;
		boolean last = false;
		boolean hasMore = true;
		int refindex = 0;
		int count = 0;
		
		if(startTimeStamp.hasANYFields()){
			// Only the end stamp is used here: the start is placed buffer_size intervals before
			// it. If that is after startDate, refindex and count keep their initial 0 and the
			// slice is empty.
			startTimeStamp = new CJTimeStamp(new Date(endTimeStamp.getDate().getTime() - ((long)interval * 1000 * buffer_size)));
			if(startTimeStamp.getDate().getTime()<startDate.getTime()){							// before beginning of trendlog
				refindex = 0;
				count = calcIndex(endTimeStamp.getDate());
			}
		}else if(endTimeStamp.hasANYFields()){
			// Starting at or before the log's beginning reads from index 0 for up to buffer_size
			// records; a later start reads from its index to buffer_size.
			if(startTimeStamp.getDate().getTime()<=startDate.getTime()){	// before beginning of trendlog
				refindex = 0;
				count = buffer_size;
			}else{
				refindex = calcIndex(startTimeStamp.getDate());
				count = buffer_size - refindex;
			}
		}else{
			refindex = calcIndex(startTimeStamp.getDate());
			int endindex = calcIndex(endTimeStamp.getDate());
			count = endindex-refindex;
		}
		if(refindex<0) refindex = 0;
		if(count<0) count = 0;
		// The slice is marked first only when it starts at index 0.
		first = refindex==0? true:false;
		if(count>fullBuffer.size()){
			last = true;
			hasMore = false;
			count = fullBuffer.size();
		}
		// When the slice reaches the end of the list it is trimmed and marked last. For example,
		// with 2000 records, refindex 1990 and count 20 give count 10 and the slice 1990 to 2000.
		// A refindex past the end is reset to 0 and the clamped count is kept.
		if((count+refindex)>=fullBuffer.size()){
			last = true;
			hasMore = false;
			int tmpcount = fullBuffer.size() - refindex;
			if(tmpcount<0)
				refindex=0;
			else
				count = tmpcount;
		}
		List<ReadRangeData> data = fullBuffer.subList(refindex, count+refindex);
		ReadRangeResult result = new ReadRangeResult(data, first, last, hasMore, refindex);
		return result;
	
	}
	
	/**
	 * Returns the whole list as one final slice, with -1 as the reference index.
	 */
	public ReadRangeResult getResultsAll() throws CommException {
		boolean first = true;
		boolean last = true;
		boolean hasmore = false;
		List<ReadRangeData> data = fullBuffer;
		ReadRangeResult result = new ReadRangeResult(data, first, last, hasmore, -1);
		return result;
	}
	
	/**
	 * refindex is 1-based. A positive count reads forward from it, a negative count reads the
	 * abs(count) records ending at it. With refindex 11, count 5 gives list indexes 10 to 14, and
	 * count -5 gives 6 to 10.
	 */
	public ReadRangeResult getResultsByPosition(int refindex, int count) throws CommException {
		boolean first = refindex == 1 ? true : false;
		int abscount = Math.abs(count);
		boolean last = (abscount > (buffer_size-refindex)) ? true:false;
		boolean hasmore = last ? false : abscount>buffer_size ?true:false;
		long startpos = count < 0 ? (long)refindex - abscount : (long)refindex - 1;
		int endindex = (int)Math.min(startpos+abscount, buffer_size);
		int size = fullBuffer.size();
		// Both ends are clamped into 0..size, so a negative start reads from 0 and a range past
		// the list comes back short or empty.
		int fromindex = (int)Math.max(0, Math.min(startpos, size));
		endindex = Math.max(fromindex, Math.min(endindex, size));
		List<ReadRangeData> data = fullBuffer.subList(fromindex, endindex);
		ReadRangeResult result = new ReadRangeResult(data, first, last, hasmore, refindex);
		return result;
	}

    /**
     * Builds size records with values from seed, starting at seed position refindex modulo 10,
     * each one interval after the last, with the first at startTime plus one interval. For
     * example, refindex 3 gives values 3..9 and then repeats 0..9.
     */
    private List<ReadRangeData> fillData(int refindex, Date startTime, int size){
    	List<ReadRangeData> data = new ArrayList<ReadRangeData>(10);
    	Date lastTime = startTime;
    	int startseed = refindex%seed.length; 
    	for(int i= startseed;i<seed.length;i++){
    		Date nexttime = getNextTime(lastTime);
    		lastTime = nexttime;
    		data.add(getUnsEncodedData(nexttime, seed[i]));
    	}
		// Tops the list up with full seed cycles, stopping as soon as it holds size records.
		while(data.size()<size){
    		for(int i= 0;i<seed.length;i++){
    			Date nexttime = getNextTime(lastTime);
    			lastTime = nexttime;
    			data.add(getUnsEncodedData(nexttime, seed[i]));
    			if(data.size()==size) break;
    		}
		}
    	return data;
    }
	
	public void setInterval(int interval){
		this.interval = interval;
	}
	
	public int getInterval(){
		return interval;
	}
	
	public void setBufferSize(int buffersize){
		buffer_size = buffersize;
	}

	public int getBufferSize(){
		return buffer_size;
	}
	public long getTotalRecordCount(){
		return total_record_count;
	}
	protected void setStartDate(Date date){
		this.startDate = date;
	}
	protected void setEndDate(Date date){
		this.endDate = date;
	}
	/**
	 * Sets the window to end now and reach buffer_size intervals back, then fills it, so the last
	 * generated record falls on endDate. With the defaults 2000 × 60 s, the window spans 120000000
	 * ms.
	 */
	public void calculateDateLimitsOnDataAvailable(){
		endDate = new Date();
		startDate = new Date(endDate.getTime()-buffer_size*interval*1000L);
		fullBuffer = fillData(0,startDate,buffer_size);
	}
	
	/**
	 * Demo run: builds instance 1, fills its data, asks for 50 records by time from now, and
	 * prints each record's time and value.
	 */
	public static void main(String[] args){
		TrendObject tl = new TrendObject(1);
		tl.calculateDateLimitsOnDataAvailable();
        CJTimeStamp start = new CJTimeStamp(new Date());
		try {
			ReadRangeResult results = tl.getResultsByTime(start, 50);
			for(ReadRangeData rrd:results.getData())
				System.out.println(rrd.getTime()+" -> "+rrd.getStringValue());
			
		} catch (CommException e) {
			e.printStackTrace();
		}
	}
		

}
