/*
 * Implements a spreadsheet add-in function that returns a trended value for a trend log path at
 * the recorded time nearest a given date. Each call builds a ValueContext from the function
 * arguments. Developer mode fetches a DataSeries through a SOAP call to the server, and reporting
 * mode reads it straight from the historian. sendValue then returns the Y value of the record
 * closest in time to startDate. When no record is found, the function returns the short value 3
 * instead. Location path, credentials, endpoint and error reporting all come from
 * ReportingManager's static state.
 */
package com.callazo.green.f1j;

import com.callazo.green.applets.BNLogRecord;
import com.callazo.green.applets.TrendData;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.soap.CoreSerializerFactory;
import com.callazo.green.core.soap.CoreTrendSerializer;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.ui.TrendUtils;
import com.f1j.addin.FuncContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;

public class WHISTV extends AddinBase
{
    private static final CJTrace trace = new CJTrace(WHISTV.class);
    /**
     * Cap sent as the MaxRecords parameter of the SOAP request only; the direct historian path
     * passes ReportingConstants.MaxRecordsPerSeriesRequest instead.
     */
    private static final int MAX_RECORDS_PER_SERIES_REQUEST = 2000;
    /**
     * Built once when the class loads, because the constructor is private; getInstance hands out
     * this same object to every caller.
     */
    private static AddinBase _instance = new WHISTV();

    public static AddinBase getInstance() { return _instance; }

    /**
     * Holds the parsed arguments of one function call together with its FuncContext, so the fetch
     * methods and sendValue share one set of inputs.
     */
    private class ValueContext
    {
        /**
         * Text of argument 0, left null when that argument is not text.
         */
        public String path;
        /**
         * Long.MIN_VALUE is the sentinel for "no date given"; it leaves the fetch window at 0..0.
         */
        public long startDate;
        /**
         * Half-width of the time window around startDate, in the same units as startDate.
         */
        public long acc;
        /**
         * Prefix joined to path to form the remote expression; the direct historian call does not
         * use it.
         */
        public String locationPath;

        private FuncContext fc;


        public ValueContext(FuncContext fc)
        {
            this.fc = fc;

            path = null;
            startDate = Long.MIN_VALUE;
            acc = 0L;
            // Default location comes from ReportingManager and is replaced only when a fourth text
            // argument is present.
            locationPath = ReportingManager.locationPath;

            if (fc.getArgument(0).checkText())
            {
                path = fc.getArgument(0).getText();
            }

            if (fc.getArgument(1).isNumber())
            {
                // Converted into the same time base that sendValue compares against each record's
                // getBacnetDateTimeInMillisec.
                startDate = ReportingTimeUtils.convertTimeToBaseDate(fc.getArgument(1));
            }

            if (fc.getArgument(2).checkText())
            {
                // The numeric value is truncated to a long, so a fractional accuracy loses its
                // fraction.
                acc = (long) fc.getArgument(2).getNumber();
            }

            // The count check keeps the optional fourth argument from being read when the call has
            // only three.
            if (fc.getArgumentCount() > 3 && fc.getArgument(3).checkText())
            {
                locationPath = fc.getArgument(3).getText();
            }
        }

        /**
         * Scans every record linearly and keeps the one with the smallest absolute time distance
         * to startDate. Because the comparison is strict, ties keep the earlier record: with
         * startDate 1000 and records at 900 and 1100, both are 100 away and the record at 900
         * wins. An empty series, including the empty one built after a failed SOAP call, throws,
         * and the mode handlers turn that into the short value 3.
         */
        public double sendValue(TrendData.DataSeries history) throws Exception
        {
            if (history.getNumRecords() > 0)
            {
                BNLogRecord[] records = history.getRecords();
                int closestIndex = -1;
                long dist = Long.MAX_VALUE;
                for (int i = 0; i < records.length; i++)
                {
                    BNLogRecord currRec = records[i];
                    long currTime = currRec.getBacnetDateTimeInMillisec();
                    long currDist = Math.abs(startDate - currTime);
                    if (currDist < dist)
                    {
                        dist = currDist;
                        closestIndex = i;
                    }
                }

                if (closestIndex > -1)
                {
                    return records[closestIndex].getYValue();
                }
            }
            throw new Exception("no value found");
        }


        /**
         * Pulls the appropriate trend data directly out of the historian using TrendUtils
         * @return the appropriate trend data from the history
         */
        public TrendData.DataSeries getTrendDataDirectly()
        {
            long startTime = 0,
                 endTime   = 0;
            // Window is startDate minus acc to startDate plus acc, widened to plus 1 when acc is
            // zero so the range is not empty. For example, startDate 1000 with acc 0 gives
            // 1000..1001, and acc 300 gives 700..1300.
            if (startDate != Long.MIN_VALUE)
            {
                startTime = startDate - acc;
                endTime   = startDate + (acc == 0 ? 1 : acc);
            }
            // Reads from the report target of this book's command queue using the bare path.
            return TrendUtils.getDataSeriesFromTrendHistorian(null, WHISTV.this.getCommandQueue(fc).getReportTarget(),  path, startTime, endTime, -1L, true, 10, false, ReportingConstants.MaxRecordsPerSeriesRequest, true);
        }

        /**
         * Get the trend records using a web service call to the appropriate server.
         * Manually build and submit the data fetch request to the remote server
         * @return the DataSeries object containing all the appropriate trend data found on the server
         */
        private TrendData.DataSeries getTrendDataRemotely()
        {
            if (trace.general) trace.info("Using SOAP TrendService to obtain trend records.");

            // Create the parameters to pass
            long startTime = 0, endTime = 0;
            if (startDate != Long.MIN_VALUE)
            {
                startTime = startDate - acc;
                endTime   = startDate + (acc == 0 ? 1 : acc);
            }
            Long sTime= new Long(startTime), eTime = new Long(endTime);
            // Remote lookups address the log by location and path joined with a slash, for example
            // "A" and "B/log" become "A/B/log".
            String expression = locationPath + "/" + path;
            Boolean limitFromStart = Boolean.FALSE;
            Integer maxRecords = new Integer(MAX_RECORDS_PER_SERIES_REQUEST);
            String user = ReportingManager.getUser(),
                       pass = ReportingManager.getPassword();

            if (trace.general) trace.info("UserId : " + user + ", Passwd : ****, StartTime :" + sTime + ", EndTime :" + eTime);

            // Build the call to the Web Service
            List coreTrendRecords = new ArrayList();
            try
            {
                Service service = new Service();
                Call    call    = (Call) service.createCall();

                if (trace.general) trace.info("Registering type mapping");
                CoreSerializerFactory factory = new CoreSerializerFactory(CoreTrendSerializer.class);
                // Without this mapping Axis could not turn the CoreTrendRecord elements of the
                // response into CoreTrendRecord objects for the cast below.
                call.registerTypeMapping(CoreTrendRecord.class, new QName("http://trend.core.green.callazo.com", "CoreTrendRecord"), factory, factory);

                String url = ReportingManager.getAxisPath();
                call.setTargetEndpointAddress(url);
                call.setOperationName( new QName("F1JTrendService", "getF1JTrendData") );
                // Parameters are positional; this declaration order must match the Object array
                // passed to invoke.
                call.addParameter( "User", XMLType.XSD_STRING, ParameterMode.IN );
                call.addParameter( "Pass", XMLType.XSD_STRING, ParameterMode.IN );

                call.addParameter( "TrendLogPath", XMLType.XSD_STRING, ParameterMode.IN );
                call.addParameter( "StartTime", XMLType.XSD_LONG, ParameterMode.IN );
                call.addParameter( "EndTime", XMLType.XSD_LONG, ParameterMode.IN );
                call.addParameter( "LimitFromStart", XMLType.XSD_BOOLEAN, ParameterMode.IN );
                call.addParameter( "MaxRecords", XMLType.XSD_INT, ParameterMode.IN );

                call.setReturnType( XMLType.SOAP_ARRAY );

                if (trace.general) trace.info("Invoking TrendService the method");
                CoreTrendRecord[] trends = (CoreTrendRecord[]) call.invoke( new Object[] { user, pass,
                        expression, sTime,
                        eTime, limitFromStart,
                        maxRecords } );

                // Any failure above skips this line, leaving the empty list created before the
                // try.
                coreTrendRecords = Arrays.asList(trends);

                if (trace.general) trace.info("Remote method returned");
            }
            catch (Exception e)
            {
                // Failures are reported to the book's error list instead of being thrown, so the
                // caller still gets an empty series.
                String msg = "WHISTV function call failed for path \"" + path + "\" : ";
                ReportingManager.addErrorMessage(msg + e.getMessage(), WHISTV.this.getCommandQueue(fc).getBook());
                if (trace.general) trace.error(msg, e);
            }

            // Converts the raw records into the DataSeries that sendValue scans.
            return new TrendData.DataSeries(TrendUtils.processTrendRecords(coreTrendRecords, -1), 10);
        }
    }

    private WHISTV()
    {
        super("WHISTV", 3, 4);
    }

    /**
     * Developer mode always fetches through the SOAP service, then reports either the nearest
     * value or the short value 3.
     */
    public final void handleDeveloperMode(FuncContext fc)
    {
        ValueContext vc = new ValueContext(fc);
        TrendData.DataSeries historyValues = vc.getTrendDataRemotely();
        try { fc.setReturnValue(vc.sendValue(historyValues)); } catch (Exception e) { fc.setReturnValue((short) 3); }
    }

    /**
     * Reporting mode reads the historian directly; otherwise it handles the result the same way as
     * developer mode.
     */
    public final void handleReportingMode(FuncContext fc)
    {
        ValueContext vc = new ValueContext(fc);
        TrendData.DataSeries historyValues = vc.getTrendDataDirectly();
        try { fc.setReturnValue(vc.sendValue(historyValues)); } catch (Exception e) { fc.setReturnValue((short) 3); }
    }
}
