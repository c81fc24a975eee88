package com.callazo.green.core.ui;

import com.callazo.green.applets.BNLogRecord;
import com.callazo.green.applets.TrendData;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTimeZone;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.TrendHistorianService;
import com.callazo.green.core.trend.TrendResponseObject;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * A class to provide utility functions to the BACnet PX trending
 * services.
 */
public class TrendUtils {
    private static final CJTrace trace = new CJTrace( TrendUtils.class );

    /**
     *  Gets the DataSeriesFromTrendHistorian from a query to the trend historian.
     *
     * @param   us
     * @param   node
     * @param   pathToDataSeries
     * @param   startTime
     * @param   endTime
     * @param   sequenceNumber
     * @param   limitFromStart
     * @param   graphType
     * @param   limitDataToRange
     * @param   maxRecordsPerRequest
     * @param   dataSamplesOnly
     * @return  A TrendData.DataSeries representing the data sampled
     *
     */
  
    public static TrendData.DataSeries getDataSeriesFromTrendHistorian(UserSession us,
                                                                       CoreNode node,
                                                                       String pathToDataSeries,
                                                                       long startTime,
                                                                       long endTime,
                                                                       long sequenceNumber,
                                                                       boolean limitFromStart,
                                                                       int graphType,
                                                                       boolean limitDataToRange,
                                                                       int maxRecordsPerRequest,
                                                                       boolean dataSamplesOnly) {
                                                                           
        // Every early return hands back this series with no records and no more data flagged, so
        // callers always get a non-null series.
        TrendData.DataSeries newseries = new TrendData.DataSeries();
        Date currentTime = new Date();
        // The system time is sent with the local offset for that instant already added, the same
        // local wall-clock form used for each record's offset.
        newseries.setCurrentSystemTime(currentTime.getTime() + getOffsetForTime(currentTime));
        
        // We'll assume there is no additional data until we decide there
        // is differently.
        newseries.setHasMoreData(false, false);

        // A literal "null" string is treated like a missing path, as it can arrive that way from
        // text parameters.
        if (pathToDataSeries == null || pathToDataSeries.equals( "null" )) return ( newseries );
        CoreNode dataSourceNode = null;
        
        try {
            // If this evaluation fails, the error is both sent to the user and stored on the
            // series so the client can show it.
            dataSourceNode = node.evalToNode(pathToDataSeries);
        } catch (CoreExpressionException e) {
            String errMsg = "The path \"" + pathToDataSeries + "\" to the trend data did not evaluate to a node: " + e.getMessage();
            generateError(2007, errMsg, us);
            newseries.setErrors(errMsg);
            return newseries;            
        }

        // Nothing to show if the user may not view the data source
        if (!dataSourceNode.hasViewPriv()) {
            return newseries;
        }

        // Check that the trend historian is available.
        try {
            // The service object is not kept; the call only probes that a historian exists, and
            // without one an empty series is returned quietly, with no error.
            TrendHistorianService.getTrendHistorianService();
        } catch (CJException e) {
            // have no trend historian to use.
            return newseries;
        }

        // Get the time range between which to look for records
        Timestamp start = convertToSystemTime(startTime);
        // A zero start or end time becomes a null Timestamp, which is passed to the historian to
        // mean no bound.
        Timestamp end = convertToSystemTime(endTime);

        // Actually read the records with a call to the historian service
        TrendResponseObject respObj = null;
        try {
            if (trace.detail) {
                trace.info("Getting records from " + start + " to " + end + " for " + dataSourceNode.getFullPath());
            }
            // The sequence number is narrowed to int here, so values above Integer.MAX_VALUE wrap.
            respObj = TrendHistorianService.getByRange(dataSourceNode, start, end, maxRecordsPerRequest, limitFromStart, limitDataToRange, dataSamplesOnly,  (int) sequenceNumber);
        } catch (CJException historianException) {
            // A historian failure is not fatal: respObj stays null, so the code below falls
            // through and returns the empty series carrying this error.
            String errMsg = "Could not retrieve trend data from trend historian because " + historianException.toString();
            generateError(2003, errMsg, us);
            newseries.setErrors(errMsg);
        }
        List list = null;
        if (respObj != null) {
           list = respObj.getResultList();
        }
        if (list != null && !list.isEmpty()) {
            if (trace.general) {
                trace.info("Number of records found for selected time range is: " + list.size());
            }

            // The series is rebuilt from the records, which replaces the earlier series and its
            // error text; the first current-time stamp is lost and is set again below.
            newseries = new TrendData.DataSeries(processTrendRecords(list, getFlagMask(dataSourceNode)), 10);
            // The bookend flags from the historian say whether records exist before the first or
            // after the last one returned.
            newseries.setHasMoreData(respObj.isFirstRecordBookend(), respObj.isLastRecordBookend());

            // Check to see if we failed to get any data from the field for this trend.
            if (respObj.getFieldCommunicationFailed()) {
                // Field failure with records found still shows the stored history, so the message
                // warns that it may not be current.
                generateError(2010, "Could not retrieve data from field for \"" + dataSourceNode.getFullPath() + "\".\nThe data for that point is historical and may not be current.", us);                
            }
        } else if (respObj != null && respObj.getFieldCommunicationFailed()) {
            generateError(2010, "Could not retrieve data from field for \"" + dataSourceNode.getFullPath() + "\".", us);                
        }
        
        // HERE is where we decide if we really want this new dataseries
        // in the existing set.  We only want it if its graph type is
        // the same as the caller requested.  Otherwise it ends up
        // in the wrong subgraph.
        if ((graphType != 10)
            && (newseries.getType() != graphType)
            && (newseries.getType() != 10) ) 
        {
            // This series does not belong in the same subgraph.
            generateError(2008, "DataSeries not of the same type as subgraph ", us);                
            return new TrendData.DataSeries();
        }

        // The current time is taken again because the historian query may have taken a noticeable
        // time since the first stamp.
        currentTime = new Date();
        newseries.setCurrentSystemTime(currentTime.getTime() + getOffsetForTime(currentTime));
        
        return newseries;
    }


    /**
     * Converts the given time to the Timestamp required by the trend historian by removing the
     * default time zone's raw offset and, when daylight saving time applies, one more hour.
     * 
     * @param time a time in ms, or 0 for no time
     * @return the converted Timestamp, or null if time is 0
     */
    private static Timestamp convertToSystemTime( long time ) {
        // Zero maps to null, which the historian reads as an open end of the range.
        if ( time == 0L ) return null;
        TimeZone systemTimeZone = TimeZone.getDefault();
        // The offset is subtracted, the reverse of getOffsetForTime. For example, at UTC-5 (raw
        // offset -18000000) during DST, a time of 1000000 becomes 1000000 + 18000000 - 3600000 =
        // 15400000.
        long sysTime = time - systemTimeZone.getRawOffset();
        // DST is checked at the given time, not the current time, and is always taken as exactly
        // one hour.
        if ( CJTimeZone.getTimeZoneUsesDST(systemTimeZone) && systemTimeZone.inDaylightTime(new Date(time)) ) {
            sysTime -= 3600000L; // DST is active as well , correct for that.
        }
       
        return new Timestamp( sysTime );
    }

    /**
     * Builds a mask that clears status-flag bit 1 (value 1) and/or bit 2 (value 2) when the
     * parent's to_offnormal or to_fault event enable is false; otherwise all bits stay set.
     */
    private static int getFlagMask(CoreNode trendLogNode) {
         int mask = -1;

         // Only parents in category 64 have event_enable children to read; for any other parent
         // all flags pass through.
         if(trendLogNode.getParent().isInCategory(64)) {
            try {
                CoreNode eventEnable = trendLogNode.getParent().getChild("event_enable").getChild("to_offnormal");
                boolean alStatus = eventEnable.getBooleanAttribute(CoreNode.VALUE, true);
                if(!alStatus) {
                    mask &= ~1;
                }
                eventEnable = trendLogNode.getParent().getChild("event_enable").getChild("to_fault");
                // A missing child leaves the mask in whatever state it reached, so a to_offnormal
                // change made before the failure is kept.
                mask = eventEnable.getBooleanAttribute(CoreNode.VALUE, true) ? mask : (mask & (~2));
            }
            catch (CoreNotFoundException ex) { }
         }
         return mask;
     }

     /**
      * Takes a list of <code>CoreTrendRecords</code> and processes them into GraphPoint records.
      *
      * @param list
      * @param flagMask mask applied to the status flags of each record
      * @return an array of <code>BNLogRecords</code>.
      */
    public static BNLogRecord[] processTrendRecords(List list, int flagMask) {

        long time = 0 ;
        double value = 0.0;
        int flags = 0;
        int type = 0;
        long sequence = 0;
        int offset = 0;

        if (trace.general) {
            trace.info("records length is " + list.size());
        }

        // One output record per input record, in the same order, so the array length always equals
        // list.size().
        BNLogRecord[] bnrecords = new BNLogRecord[list.size()];

        for (int i = 0; i < list.size(); i++) {
            CoreTrendRecord record = (CoreTrendRecord) list.get(i);
            if (trace.verbose) {
                trace.info("valuetype is" + record.getValueType());
            }

            // Each record carries its own zone offset for its timestamp, so times on either side
            // of a DST change are each given the right offset.
            offset = getOffsetForTime(record.getTimestamp());
            time = record.getTimestamp().getTime();
            flags = record.getStatusFlags() & flagMask;
            sequence = record.getSequenceNumber();
            switch(record.getValueType()) {

                case CoreTrendRecord.DATUM_TYPE_REAL:
                    if (trace.verbose) {
                        trace.info("Time Real is " + record.getTimestamp().toString() + "value is " +  record.getValueAsReal());
                    }
                    value = record.getValueAsReal();
                    type = 2;
                    break;
                case CoreTrendRecord.DATUM_TYPE_BOOLEAN:
                    if (trace.verbose) {
                        trace.info("Time Boolean is " + record.getTimestamp().toString() + "value is " +  record.getValueAsBoolean());
                    }
                    value = record.getValueAsBoolean() ? 1 : 0;
                    type = 1;
                    break;
                case CoreTrendRecord.DATUM_TYPE_ALC_STATUS:
                  if(trace.verbose) {
                     trace.info("ALC Status is " + record.getTimestamp().toString() + "value is " + record.getValueAsInt());
                  }
                  value = record.getValueAsInt();
                  // Status values are given graph type -1, unlike the other cases, which pass
                  // through their value type.
                  type = -1;
                  break;
                case CoreTrendRecord.DATUM_TYPE_ENUM:
                    if (trace.verbose) {
                        trace.info("Time Enum is " + record.getTimestamp().toString() + "value is " +  record.getValueAsEnum());
                    }
                    
                    value = record.getValueAsEnum();
                    // Enums are graphed with the boolean type (1), as discrete values.
                    type = 1;
                    break;
                case CoreTrendRecord.DATUM_TYPE_LOG_STATUS:
                    if (trace.verbose) {
                        trace.info("Time logstatus is " + record.getTimestamp().toString() + "value is " +  record.getValueAsEnum());
                    }
                    value = record.getValueAsInt();
                    type = 0;
                    break;
                case CoreTrendRecord.DATUM_TYPE_FAILURE:
                    if (trace.verbose) {
                        trace.info("Failure is " + record.getTimestamp().toString() + "value is " + record.getValueAsInt());
                    }
                    value = record.getValueAsInt();
                    type = 8;
                    break;
                case CoreTrendRecord.DATUM_TYPE_TIME_CHANGE:
                    if (trace.verbose) {
                        trace.info("Time Sync sent at " + record.getTimestamp().toString() + "value is " + record.getValueAsReal());
                    }
                    value = record.getValueAsReal();
                    type = 9;
                    break;

                // An unknown value type keeps value and type from the previous record, as they are
                // declared outside the loop; the first record gets 0.0 and 0.
                default: break;
            }
            bnrecords[i] = new BNLogRecord(time, value,flags,type,sequence,offset);
        // Records out of time order are only logged, not reordered or dropped.
        if ((i > 0) && (bnrecords[i].getXValue() < bnrecords[i-1].getXValue())) {   // out of order on x axis
            trace.error("The time " + bnrecords[i].getBacnetDateTimeAsDate().toString() + " for record number " +  i + " is less than the previous time");
        }
        }

        return(bnrecords);
    }


   /**
    * Get the offset for the given time. The offset include the raw offset as well as DST offset.
    *
    * @param date
    * @return
    */
   public static int getOffsetForTime(Date date) {
       TimeZone systemTimeZone = TimeZone.getDefault();
       int offset = systemTimeZone.getRawOffset();
       if (CJTimeZone.getTimeZoneUsesDST(systemTimeZone) && systemTimeZone.inDaylightTime(date)) {
           // DST is always counted as one hour, matching convertToSystemTime so the two stay exact
           // inverses.
           offset += 3600000;
       }
       return offset;
   }

    /**
    * Logs the error and notifies the user, if there is one.
    * @param num
    * @param message
    * @param us
    */
    public static void generateError(int num, String message, UserSession us) {
        // The error is always logged; a null session only skips the user notice.
        trace.error(message);
        if (us != null) {
            us.notifyUser(num, message);
        }
    }

    // prevent instantiation
    private TrendUtils(){};
}
