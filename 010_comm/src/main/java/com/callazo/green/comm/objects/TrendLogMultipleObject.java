/*
 * Builds a BACnet trend-log-multiple object whose log buffer holds generated records rather than
 * collected samples. calculateDateLimitsOnDataAvailable must run first: it sets the start and end
 * dates from the current time, buffer size and interval, and builds fullBuffer. The getResults
 * methods then return that list whole, or a slice of it by time range or by position, wrapped in a
 * ReadRangeResult. Each record is an UnsignedReadRangeMultipleData holding a timestamp and three
 * unsigned values, encoded to ASN on first request and then cached. Property encoding and text
 * output handle the identifier and type here and pass every other property to TrendObject.
 */
package com.callazo.green.comm.objects;

import com.callazo.green.comm.CommException;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnet;
import com.callazo.green.comm.bacnet.protocol.BACnetDebug;
import com.callazo.green.comm.bacnet.protocol.BACnetErrorException;
import com.callazo.green.comm.bacnet.protocol.BACnetPacket;
import com.callazo.green.comm.bacnet.protocol.ReadRangeData;
import com.callazo.green.comm.bacnet.protocol.ReadRangeResult;
import com.callazo.green.common.CJTimeStamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public class TrendLogMultipleObject extends TrendObject
{
    /**
     * Every constructor and setInstance replace this initial value with a trend-log-multiple
     * identifier for the given instance, which is 0 for the no-argument constructor.
     */
    int objid = BACnet.stringToInt("27:1");
    /**
     * Record k of the generated buffer takes entry k modulo 10 from each of these three arrays as
     * its three values, so record 3 holds 3, 5 and 6.
     */
    private int[] seed1 = {0,1,2,3,4,5,6,7,8,9};
    private int[] seed2 = {2,3,4,5,6,7,8,9,0,1};
    private int[] seed3 = {9,8,7,6,5,4,3,2,1,0};
    /**
     * Stays null until calculateDateLimitsOnDataAvailable runs, so the range and position reads
     * depend on that call coming first.
     */
    private List<ReadRangeData> fullBuffer;

    public TrendLogMultipleObject()
    {
        objid = BACnet.makeObjid(BACnet.OBJTYPE_TREND_LOG_MULTIPLE,0);
    }

    public TrendLogMultipleObject(int instance)
    {super(instance);
        objid = BACnet.makeObjid(BACnet.OBJTYPE_TREND_LOG_MULTIPLE,instance);
    }

    public int getObjid()
    {
        return objid;
    }

    public void setInstance(int instance)
    {
        objid = BACnet.makeObjid(BACnet.OBJTYPE_TREND_LOG_MULTIPLE,instance);
    }

    public void loadProperties(Properties props) {

    }

    public void encodeProperty(BACnetPacket p, int propid, int index)
            throws CommException
    {
		switch(propid)
		{
			case BACnet.PropertyId.LOG_DEVICE_OBJECT_PROPERTY: 
			// nothing is encoded for this property
			break;
			
			case BACnet.PropertyId.OBJECT_TYPE: 
            // Encodes the type as enumerated value 27 here instead of deferring to TrendObject.
            p.encodeEnumerated(-1,27);
			break;

			default:
            super.encodeProperty(p,propid,index);
		}
    }

	public String tsProperty(int propid, int index)
	{
		switch(propid)
		{
			case BACnet.PropertyId.OBJECT_IDENTIFIER:
            return(BACnetDebug.tsObjid(objid));

			case BACnet.PropertyId.OBJECT_TYPE:
			return("trend-log-multiple");
			}

		return(super.tsProperty(propid,index));
	}

    /**
     * One log record: a timestamp and a list of unsigned values.
     */
    public static class UnsignedReadRangeMultipleData implements ReadRangeData{
        Date				time;
        ArrayList<Integer>  value = new ArrayList<Integer>();
        ASNBuffer			result;
        byte				status[] = {0,0,0,0};

        public UnsignedReadRangeMultipleData( Date date, ArrayList<Integer> val)
        {time = date;	value = val;	result = null;}

        public ASNBuffer getASNBuffer() throws CommException
        {
            // The encoding is built on the first call and returned unchanged afterwards, so
            // changing time or value after that has no effect on the encoded record.
            if(result == null)
            {
                result = new ASNBuffer(20);
                CJTimeStamp ts = new CJTimeStamp(time);
                result.encodeDateTime(0, ts);
                // The values sit inside two nested opening tags numbered 1, each one under tag 3,
                // and both tags are closed in turn.
                result.encodeOpen(1);
                result.encodeOpen(1);
                for (int val : value)
                   {result.encodeUnsigned(3, val);}
                result.encodeClose(1);
                result.encodeClose(1);
            }
            return(result);
        }

        public Date getTime()
        {return(time);}

        public String getStringValue()
        {
            StringBuilder result = new StringBuilder();
            result.append("[");
            // Each value is followed by a comma and space, so values 0, 2 and 9 give "[0, 2, 9,
            // ]".
            for (int val : value)
            {
                result.append(Integer.toString(val) + ", ");
            }
            result.append("]");
            return result.toString();
        }
    }

    private ReadRangeData getUnsEncodedData(Date time, ArrayList<Integer> value)
    {
        return(new UnsignedReadRangeMultipleData(time, value));
    }

    private Date getNextTime(Date time)
    {
        // The interval is taken in seconds: an interval of 60 moves the time forward by 60000 ms.
        return(new Date(time.getTime() + getInterval()*1000));
    }

    /**
     * Every unknown-range request is refused with a services-class service-request-denied error.
     */
    public ReadRangeResult getResultsUnknown() throws CommException
    {throw(new BACnetErrorException(
        BACnetErrorException.ERROR_SERVICES,
        BACnetErrorException.ERROR_SERVICE_REQUEST_DENIED,"",-1,-1,-1,-1,-1));}


    public ReadRangeResult getResultsByRange(CJTimeStamp startTimeStamp,CJTimeStamp endTimeStamp)throws CommException
    {
		// both times have ANY fields: return all data
		if(startTimeStamp.hasANYFields() && endTimeStamp.hasANYFields())
			return(getResultsAll());

		// hasMore stays true unless one of the clamps below reaches the end of the buffer.
		boolean first = true;
		boolean last = false;
		boolean hasMore = true;
		int refindex = 0;
		int count = 0;

		if(startTimeStamp.hasANYFields())
        {
            // start time has "ANY" fields, end time is a date/time
            Date temp = new Date(endTimeStamp.getDate().getTime() - (getInterval()*1000L*getBufferSize()));

            startTimeStamp = new CJTimeStamp(temp);

            // If the window reaching back bufferSize intervals from the end time starts before the
            // buffer, the result runs from index 0 up to the end time's index; otherwise refindex
            // and count keep their initial 0.
            if(startTimeStamp.getDate().getTime()<getStartDate().getTime())
            {
                refindex = 0;
                count = calcIndex(endTimeStamp.getDate());
            }
        }

        // start time is a date/time, end time has "ANY" fields
        // return remaining buffer after start time
        else if(endTimeStamp.hasANYFields())
        {
            if(startTimeStamp.getDate().getTime()<=getStartDate().getTime())
            {
                refindex = 0;
                count = getBufferSize();
            }
            else
            {
                // A start inside the buffer takes everything after its index, so with bufferSize
                // 100 and index 40 the count is 60.
                refindex = calcIndex(startTimeStamp.getDate());
                count = getBufferSize() - refindex;
            }
        }
        // both start/end with valid date time values, return what's in that range
        else
        {
            // Start index 10 and end index 25 give 15 records beginning at index 10.
            refindex = calcIndex(startTimeStamp.getDate());
            int endindex = calcIndex(endTimeStamp.getDate());
            count = endindex - refindex;
        }

        // validate index is in range
        if(refindex<0)
            refindex=0;

        // result contains the first record of the buffer
        if(refindex==0)
            first=true;
        else
            first=false;

        // limit count to the buffer size
        if(count>fullBuffer.size())
        {
            last=true;
            hasMore=false;
            count=fullBuffer.size();
        }

        // limit request to the end of the buffer
		if(count+refindex>=fullBuffer.size())
		{
			// With 100 records, refindex 90 and count 20 pass the end, so count becomes 10 and
			// subList(90,100) returns the final records, marked last with no more.
			last=true;
			hasMore=false;
            count=fullBuffer.size()-refindex;
            // A refindex past the end gives a negative count, which is raised to 0 with refindex
            // moved to the end so subList returns an empty list.
            if (count<0)
            {
                count=0;
                refindex=fullBuffer.size();
            }
		}

		// subList returns a view backed by fullBuffer, so the result shares its record objects.
		List<ReadRangeData> data = fullBuffer.subList(refindex,count+refindex);
        ReadRangeResult result = new ReadRangeResult(data,first,last,hasMore,refindex);
		return(result);
	}


    public ReadRangeResult getResultsAll() throws CommException
	{
        boolean first = true;
        boolean last = true;
        boolean hasmore = false;
        List<ReadRangeData> data = fullBuffer;
        // Reference index -1 is passed because the whole buffer is returned rather than a
        // positioned slice.
        ReadRangeResult result = new ReadRangeResult(data,first,last,hasmore,-1);
        return(result);
	}

    public ReadRangeResult getResultsByPosition(int refindex, int count) throws CommException
	{
        // A negative count reads backward, ending at refindex.
        boolean first=refindex==1;
        // refindex is 1-based here: position 1 is list index 0 and sets first.
        int abscount = Math.abs(count);
        // With bufferSize 100, refindex 95 and count 10, the 10 records pass the 5 that remain
        // after 95, so last is true.
        boolean last=abscount>getBufferSize()-refindex;
        boolean hasmore = last?false:(abscount>getBufferSize());

		// do not read past the end of the buffer
        int startindex = count<0 ? refindex-abscount : refindex-1;
        int endindex = Math.min(startindex+abscount,getBufferSize());

        // Only the start is clamped at 0, so refindex 2 and count -5 give subList(0,2) and return
        // two records instead of five.
        List<ReadRangeData> data = fullBuffer.subList(Math.max(0,startindex),endindex);
        ReadRangeResult result = new ReadRangeResult(data,first,last,hasmore,refindex);
        return(result);
	}

    public void calculateDateLimitsOnDataAvailable()
	{
        // buffer ends now and spans bufferSize intervals
        Date endDate = new Date();

        setEndDate(endDate);

        // With bufferSize 100 and interval 60, the start is 6000 seconds before now; records begin
        // one interval after the start, so the last one falls at the end date.
        Date startDate = new Date(endDate.getTime() - (getBufferSize()*getInterval()*1000L));

        setStartDate(startDate);

        fullBuffer=fillData(0,startDate,getBufferSize());
	}

    private List<ReadRangeData> fillData(int refindex, Date startTime, int size)
    {
        List<ReadRangeData> data = new ArrayList<ReadRangeData>(10);

        Date nexttime;
        Date lastTime = startTime;
        // A refindex of 0 starts the seed cycle at its first entry; any other value starts partway
        // through it, modulo 10.
        int startseed = refindex%seed1.length;

        // This loop always adds the rest of the seed cycle, so a size below 10 still yields 10
        // records when starting at index 0.
        for(int i=startseed;i<seed1.length;i++)
        {
            nexttime=getNextTime(lastTime);
            lastTime=nexttime;
            ArrayList<Integer> seeddata = new ArrayList<Integer>(3);
            seeddata.add(seed1[i]);
            seeddata.add(seed2[i]);
            seeddata.add(seed3[i]);
            data.add(getUnsEncodedData(nexttime, seeddata));
        }

        // The outer loop repeats full seed cycles: size 25 gives 10 records from the first loop,
        // then 10 more, then 5.
        while(data.size()<size)
            for(int i=0;i<seed1.length;i++)
            {
                nexttime=getNextTime(lastTime);
                lastTime=nexttime;
                ArrayList<Integer> seeddata = new ArrayList<Integer>(3);
                seeddata.add(seed1[i]);
                seeddata.add(seed2[i]);
                seeddata.add(seed3[i]);
                data.add(getUnsEncodedData(nexttime, seeddata));
                // Stops partway through a cycle once the requested size is reached, which also
                // ends the outer loop.
                if (data.size()==size)
                    break;
            }

        return(data);
    }

    /**
     * Fills the buffer for instance 1, reads 50 records by time starting from the current moment
     * through the inherited getResultsByTime, and prints each record's time and value list.
     */
    public static void main(String args[])
    {
        TrendLogMultipleObject tl = new TrendLogMultipleObject(1);
        tl.calculateDateLimitsOnDataAvailable();

        CJTimeStamp start = new CJTimeStamp(new Date());

        try {
            ReadRangeResult results = tl.getResultsByTime(start,50);
            for (ReadRangeData rrd:results.getData())
            {
                System.out.println(rrd.getTime()+" -> "+rrd.getStringValue());
            }
        } catch (CommException e) {
            e.printStackTrace();
        }

    }
}
