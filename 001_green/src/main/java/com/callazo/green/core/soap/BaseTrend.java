/*
 * Serves trend-log queries over SOAP by turning text start and end times into timestamps,
 * authenticating the caller and reading records for the resolved trend node from the historian
 * service. getTrendDataHelper parses the times and calls processRequestHelper. It then flattens
 * the returned records into pairs of strings. processRequestHelper registers the record serializer
 * with the current Axis message context before it does any data work. It opens a data session only
 * after the operator check passes and closes it on every exit path. Two static fields are shared
 * by all requests: a date format guarded by synchronization and a lazily built serializer factory.
 */
package com.callazo.green.core.soap;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.trend.CoreTrendRecord;
import com.callazo.green.core.trend.TrendAdapter;
import com.callazo.green.core.trend.TrendHistorianService;
import com.callazo.green.core.trend.TrendHistorianServiceException;
import com.callazo.green.core.trend.TrendResponseObject;

import java.rmi.RemoteException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axis.MessageContext;
import org.apache.axis.encoding.TypeMapping;
import org.apache.axis.encoding.TypeMappingRegistry;

public class BaseTrend extends Base {
    private final static CJTrace trace = new CJTrace(BaseTrend.class);
    private static CoreSerializerFactory csFactory;
    /**
     * SimpleDateFormat is not thread-safe, so every parse and format call on this shared instance
     * runs inside synchronized (df). The pattern uses a 12-hour clock with an AM/PM marker.
     */
    private static java.text.DateFormat df = new java.text.SimpleDateFormat ("MM/dd/yyyy hh:mm:ss aaa");

    /**
     * The result alternates formatted timestamp and raw value: ret[2i] holds the time of record i
     * and ret[2i+1] holds its raw value, so 3 records give 6 strings.
     */
    protected String [] getTrendDataHelper(String user, String passwd, String trendLogPath, String sTime, String eTime, boolean limitFromStart, int maxRecords) throws RemoteException {
        Timestamp startTime = null;
        Timestamp endTime = null;

        try {
            // A null or empty time string leaves its bound as null, and the null is passed on to
            // the query as is.
            if (sTime != null && sTime.length() > 0)
            {
                synchronized (df) {
                    startTime = new Timestamp(df.parse(sTime).getTime());
                }
            }

            if (eTime != null && eTime.length() > 0) {
                synchronized (df) {
                    endTime = new Timestamp (df.parse(eTime).getTime());
                }
            }
            if (trace.general) 
                trace.info("Start Date :" + startTime + ", End Date :" + endTime);
        } catch (ParseException pe) {
            // The ParseException detail is dropped, so the caller cannot tell which of the two
            // times failed to parse.
            throw new RemoteException("Invalid time parameter(s)");
        }

        CoreTrendRecord [] trendRecords = null;

        try {
            // Every CJException from the lookup reaches the SOAP caller as a RemoteException that
            // carries only its message.
            trendRecords = processRequestHelper(user, passwd, trendLogPath, startTime, endTime, limitFromStart, maxRecords);
        } catch (CJException cje) {
            throw new RemoteException(cje.getMessage());
        }

        String[] ret = new String[trendRecords.length * 2];

        int index = 0;
        for (int i=0; i<trendRecords.length; i++) {
            CoreTrendRecord trendRecord = trendRecords[i];
            Date timestamp = trendRecord.getTimestamp();
            synchronized (df) {
                ret[index++] = df.format (timestamp);
            }
            ret[index++] = trendRecord.getRawValue();
        }

        return ret;
    }

    /**
     * Each step can end the request with a CJException. In order, the steps are operator
     * privilege, path resolution, view privilege, trend adapter presence, trends enabled,
     * historian errors and field communication failure.
     */
    protected CoreTrendRecord[] processRequestHelper(String user, String passwd, 
                            String trendLogPath, Timestamp startTime, Timestamp endTime, 
                            boolean limitFromStart, int maxRecordsPerRequest) throws CJException 
    {

        CoreDataSession cds = null;

        try {
            MessageContext msgCtx = MessageContext.getCurrentContext();
            TypeMappingRegistry reg = msgCtx.getTypeMappingRegistry();

            // The mapping is keyed by the SOAP 1.2 encoding namespace and is created and
            // registered here if the registry has none yet.
            TypeMapping tm = (TypeMapping)reg.getTypeMapping
                    ("http://www.w3.org/2003/05/soap-encoding");

            // If this doesn't exist, create a new type mapping and register it.
            if (null == tm) {
                tm = (TypeMapping)reg.createTypeMapping();
                reg.register ("http://www.w3.org/2003/05/soap-encoding", tm);
            }
            // A single factory is built on first use and then shared by all later requests.
            if (csFactory == null)
                csFactory = new CoreSerializerFactory (CoreTrendSerializer.class);

            // Registration happens on every request because the mapping belongs to the current
            // message context.
            tm.register(CoreTrendRecord.class, new QName("http://trend.core.green.callazo.com", "CoreTrendRecord"), csFactory, csFactory);

            if (trace.general) {
                trace.info("User Id :"+user+", TrendLogPath :"+trendLogPath+", startTime :"+startTime+", endTime :"+endTime);
            }

            if (trace.general) {trace.info(", limitFromStart :"+limitFromStart+", maxRecords :"+maxRecordsPerRequest);};

            Operator operator = Operator.getOperator(user, passwd, false, BaseEval.getSoapSourceAddress());
                        
            // The privilege check runs before any data session exists, so a refused operator never
            // opens one.
            if (!operator.hasFunctionalPrivilege(PrivilegeSet.FUNC_REMOTE_DATA_ACCESS)) {
                throw new CJException("Operator is not allowed remote access");
            }

            SoapUserSession us = new SoapUserSession(operator);
            // cds is assigned here so the finally block can close the session if any later step
            // throws.
            cds = CoreDataSession.open(us);

            CoreNode dataSourceNode = cds.getRoot().evalToNode(trendLogPath);

            // Accept an equipment location as well as a trend log location
            if (dataSourceNode.hasChild("trend_log")) {
                CoreNode tn = dataSourceNode.getChild("trend_log");
                // The trend_log child replaces the path node only when its node type is 230;
                // otherwise the node named by the path is used as is.
                if (tn.getNodeType() == 230) {
                    dataSourceNode = tn;                
                }
            }            

            if (!dataSourceNode.hasViewPriv())
                throw new CJException("Access denied to \"" + trendLogPath + "\"");

            TrendAdapter ta = null;

            try {
                ta = TrendAdapter.getMyAdapter(dataSourceNode);
            } catch (CJException cje) {
                // The adapter's own exception is replaced by a message that names the requested
                // path.
                throw new CJException("\"" + trendLogPath + "\" is not a valid trend location.");
            }

            if (!ta.isEnabled()) {
                throw new CJException("Trends are not enabled for \"" + trendLogPath + "\"");
            }

            // Get the connection
            ConnectionManager.connectTo(dataSourceNode);
                        
            TrendResponseObject respObj = null;
            try {
                respObj = TrendHistorianService.getByRange(dataSourceNode, startTime, endTime, maxRecordsPerRequest, limitFromStart, true, true, -1);
            }
            catch (TrendHistorianServiceException e) {
                if (trace.general) {
                    trace.error(e.getMessage(), e);
                }
                throw new CJException(e.getMessage());
            }

            // A field communication failure is an error, while a null response produces an empty
            // array.
            if (respObj != null && respObj.getFieldCommunicationFailed())
                throw new CJException("Could not retrieve trend data from field");

            List coreTrendRecords = ((respObj == null) ? new ArrayList() : respObj.getResultList());

            // The typed array argument makes toArray return a CoreTrendRecord[] rather than
            // Object[].
            return (CoreTrendRecord[]) coreTrendRecords.toArray(new CoreTrendRecord[0]);
        } finally {
            if (cds != null)
                cds.close();
        }
    }
}
