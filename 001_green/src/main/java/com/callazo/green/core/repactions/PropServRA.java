/*
 * Forwards alarm events from a child hierarchical server to its parent server as a SOAP call, as
 * one kind of alarm action service. When an alarm action is set up, getConfigTextHelper packs the
 * alarm's location path, time, category, states and critical flag into a pipe-separated text.
 * execute later unpacks that text, fills a PropServEvent and invokes eventReceived on the parent's
 * web service. A refused connection marks the parent unavailable in state shared by all instances,
 * parks the request in a static pending list and schedules a timed retry. While the parent is
 * unavailable, new requests go straight to that list, and once a call succeeds or a request fails
 * for good the list is drained back into the service queues.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.Operator;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.EventAdapter;
import com.callazo.green.core.event.PropServEvent;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.main.CoreProduct;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.namespace.QName;
import javax.xml.rpc.ParameterMode;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.XMLType;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;

public class PropServRA extends RAServiceBase
{
    private static final CJTrace trace = new CJTrace(PropServRA.class);

    /**
     * Requests waiting for the parent server, oldest first. The list is static, so every instance
     * shares it, and its monitor also guards parentServerAvailable. Entries leave from the front
     * through the retry event and the queue-size limit in execute.
     */
    private static List pendingRecords = new ArrayList();

    /**
     * Cleared by retryLater after a refused connection and set again only by the retry event.
     * While it is false, execute appends new requests to pendingRecords instead of calling the
     * parent.
     */
    private static boolean parentServerAvailable = true;

    /**
     * Runs once per schedule call from retryLater. It marks the parent available again, then pops
     * entries from the front of the pending list until one is accepted by its service queue;
     * entries whose add fails are dropped. Only that one request is resubmitted, so it acts as a
     * probe. If it succeeds, execute drains the rest through launchPendingRequests; if the
     * connection is refused again, retryLater parks it and reschedules.
     */
    private TimedEvent retryTimedEvent = new TimedEvent()
    {
        @Override
        public void run()
        {
            synchronized (pendingRecords)
            {
                parentServerAvailable = true;
                if(!pendingRecords.isEmpty())
                {
                    RAServiceRequest request = (RAServiceRequest) pendingRecords.remove(0);
                    boolean requestAdded = addRequestToServiceQueue(request);
                    while(!requestAdded && !pendingRecords.isEmpty())
                    {
                        request = (RAServiceRequest) pendingRecords.remove(0);
                        requestAdded = addRequestToServiceQueue(request);
                    }
                }
            }
        }

        @Override
        public String getName()
        {
            return "Propagate To Server Retry";
        }
    };

    /**
     * Delay passed to retryTimedEvent.schedule; startupService replaces it with retry_interval
     * from the configuration tree.
     */
    private int retryInterval = 60;

    /**
     * Compared in execute with request.getAge() after multiplying by 1000, so the default 86,400
     * becomes a limit of 86,400,000. startupService replaces it with max_retry_duration.
     */
    private long maxRetryDuration = 60*60*24; // defaults to 24 hours (seconds)

    /**
     * Limit checked before a request is parked while the parent is unavailable; startupService
     * replaces it with max_retry_queue_size.
     */
    private int maxRetryQueueSize = 10000;

    /**
     * Resolved once when the class loads and used as the SOAP user name, paired with the
     * hierarchical server password that execute reads on each call.
     */
    private static final String OPERATOR_LOGIN = Operator.getRootOperator().getLoginName();

    @Override
    public int getType()
    {
        // Index 10, which getName maps to "PropServRA" and getInfoNumber maps to 7012.
        return RAServiceBase.RATYPE_PROPSERV;
    }

    /**
     * Carries the six alarm fields from getConfigTextHelper to execute as one pipe-separated text,
     * in the order path|time in milliseconds|category|fromState|toState|critical, for example
     * "/a/b|1000|cat|1|2|true".
     */
    private class PropServRAConfig
    {
        private String systemLocPath;
        private Date generationTime;
        private String alarmCategory;
        private int fromState;
        private int toState;
        private boolean critical;

        /**
         * Empty instance that getConfigTextHelper fills through the setters.
         */
        private PropServRAConfig()
        {
        }        

        /**
         * Parses text in the layout toString writes. StringTokenizer skips empty tokens, so an
         * empty field shifts every later one, and a text with fewer than six tokens throws
         * NoSuchElementException. A non-numeric time or state throws NumberFormatException, and
         * any critical text other than "true", in any case, reads as false.
         */
        private PropServRAConfig(String strConfigText)
        {
            StringTokenizer tokens = new StringTokenizer(strConfigText, "|");
            systemLocPath = tokens.nextToken();
            generationTime = new Date(Long.parseLong(tokens.nextToken()));
            alarmCategory = tokens.nextToken();
            fromState = Integer.parseInt(tokens.nextToken());
            toState = Integer.parseInt(tokens.nextToken());
            critical = Boolean.valueOf(tokens.nextToken());
        }

        /**
         * Joins the fields in the order the parsing constructor reads them. The time is written as
         * getTime() milliseconds so Long.parseLong can read it back. A '|' inside the path or
         * category would split that field when parsed.
         */
        public String toString()
        {
            StringBuffer buff = new StringBuffer(80);
            buff.append(systemLocPath);
            buff.append('|');
            buff.append(generationTime.getTime());
            buff.append('|');
            buff.append(alarmCategory);
            buff.append('|');
            buff.append(fromState);
            buff.append('|');
            buff.append(toState);
            buff.append('|');
            buff.append(critical);
            return buff.toString();
        }

        private String getSystemLocPath()
        {
            return systemLocPath;
        }

        private Date getGenerationTime()
        {
            return generationTime;
        }

        private String getAlarmCategory()
        {
            return alarmCategory;
        }

        private int getFromState()
        {
            return fromState;
        }

        private int getToState()
        {
            return toState;
        }

        private boolean isCritical()
        {
            return critical;
        }

        private void setSystemLocPath(String systemLocPath )
        {
            this.systemLocPath = systemLocPath ;
        }

        private void setGenerationTime(Date generationTime)
        {
            this.generationTime = generationTime;
        }

        private void setAlarmCategory(String alarmCategory)
        {
            this.alarmCategory = alarmCategory;
        }

        private void setFromState(int fromState)
        {
            this.fromState = fromState;
        }

        private void setToState(int toState)
        {
            this.toState = toState;
        }

        private void setCritical(boolean critical)
        {
            this.critical = critical;
        }

    }

    public boolean isServiceStartable(String propertyKey, Properties properties)
    {
        // The product flag is checked first, so no session is opened when this action is not
        // enabled.
        if(CoreProduct.doesPropServRA())
        {
            CoreDataSession tmpSession = null;
            try
            {
                tmpSession = CoreDataSession.open();
                // True only when hierarchical servers are enabled and this server is a child. A
                // CJException is logged and yields false, and the short-lived session is closed in
                // every case.
                return HSUtil.isEnabled(tmpSession) && HSUtil.isChildHS(tmpSession);
            }
            catch (CJException e)
            {
                CJProduct.logFault("Cannot determine is HS is enabled: "+e.getMessage(), e);
            }
            finally
            {
                if(tmpSession != null) tmpSession.close();
            }
        }
        return false;
    }

    public void startupService()
    {
        setStatus("Starting up service");
        CoreDataSession tmpSession = null;
        try
        {
            tmpSession = CoreDataSession.open();
            // All three children must exist. Each value overwrites its field default before the
            // service starts.
            CoreNode ptsRetryParams = tmpSession.getExpectedNode("/trees/config/system/hierarchical_servers/pts_retry_parameters");
            retryInterval = ptsRetryParams.getExpectedChild("retry_interval").getIntAttribute(CoreNode.VALUE);
            maxRetryDuration = ptsRetryParams.getExpectedChild("max_retry_duration").getIntAttribute(CoreNode.VALUE);
            maxRetryQueueSize =  ptsRetryParams.getExpectedChild("max_retry_queue_size").getIntAttribute(CoreNode.VALUE);
        }
        catch (CoreDatabaseException e)
        {
            // A database failure while reading the retry settings is rethrown, so
            // super.startupService is not reached.
            throw new CoreIntegrityException("Cannot create temporary data session", e);
        }
        finally
        {
            if(tmpSession != null) tmpSession.close();
        }
        // Called last, so the service starts only after the retry settings are loaded.
        super.startupService();
    }

    @Override
    public String getConfigTextHelper(CoreNode notificationNode, EventAdapter adapter, CoreEventRecord eventRecord, CoreNode eventValues)
    {
        // Builds the text from the system location of the notification's session and from the
        // event record. The base getConfigText then runs field-code substitution over it.
        PropServRAConfig config = new PropServRAConfig();

        config.setSystemLocPath(notificationNode.getSession().getSystemLocation().getFullPath());
        config.setGenerationTime(eventRecord.getGenerationTime());
        config.setAlarmCategory(eventRecord.getCategory());
        config.setFromState(eventRecord.getFromState());
        config.setToState(eventRecord.getToState());
        config.setCritical(eventRecord.getCritical());

        return config.toString();
    }

    /**
     * Submits a parked request to the service named on its record. It returns false without
     * queueing when the record no longer exists, or when the service lookup or submission throws a
     * CJException, which is logged. Both callers simply move on to the next entry when it returns
     * false.
     */
    private static boolean addRequestToServiceQueue(RAServiceRequest request)
    {
        CoreRARecord record = (CoreRARecord) request.getArgs();
        try
        {
            if (!CoreRARecordManager.raExists(record.getRecordID()))
                return false;

            RAServiceBase service = getServiceFor(record.getServiceName());
            service.putAsyncServiceRequest(request);
            return true;
        }
        catch (CJException e)
        {
            String msg = "Could not launch alarm action for service " +
                record.getServiceName() + ": " + e.getMessage();
            CJProduct.logFault(msg, e);
            return false;
        }
    }

    /**
     * Marks the request executing, fails on a missing record, honours an abort flagged before the
     * call, and otherwise sends the event to the parent. When the parent is already known to be
     * unavailable, the request is parked and the method returns normally. Its status stays
     * executing until it is resubmitted or failed.
     */
    public void execute(RAServiceRequest request) throws CJException
    {
        updateStatus(request, CoreRARecord.RA_EXECUTING, "Propagate to Server alarm action is executing.");

        CoreRARecord record = (CoreRARecord) request.getArgs();

        if (record == null)
        {
            String strErr = "Propagate to Server alarm action failed. Service request record object is null.";
            if (trace.general)
                trace.error(strErr);
            updateStatus(request, CoreRARecord.RA_FAILED, strErr);
            throw new RAFailedException(strErr);
        }

        // The abort flag is checked only here, before the network call.
        if (isAborted())
        {
            String msg = "Propagate to Server alarm action aborted by user.";
            updateStatus(request, CoreRARecord.RA_ABORTED, msg);
            throw new RAAbortedException(msg);
        }


        String parentIP, passwd;
        CoreDataSession tmpSession;
        synchronized (pendingRecords)
        {
            // Read under the pendingRecords lock so it cannot interleave with retryLater or the
            // retry event.
            if(!parentServerAvailable)
            {
                // The limit is tested before the add, so the list can reach maxRetryQueueSize + 1
                // entries. With the default 10000, the oldest request is failed only when 10001
                // are already waiting.
                if(pendingRecords.size() > maxRetryQueueSize)
                {
                    RAServiceRequest requestToFail = (RAServiceRequest) pendingRecords.remove(0);
                    String errMsg = "\"Propagate to Server\" alarm action cannot be executed" +
                            " because the retry queue size has exceeded "+maxRetryQueueSize;
                    updateStatus(requestToFail, CoreRARecord.RA_FAILED, errMsg);
                }
                pendingRecords.add(request);
                return;
            }
            parentIP = null;
            passwd = null;
            tmpSession = null;
        }

        try
        {
            // The parent address and password are read fresh for each call. parentIP is declared
            // outside the try so the failure messages can name it.
            tmpSession = CoreDataSession.open();
            parentIP = HSUtil.getParentServerIP(tmpSession);
            passwd = HSUtil.getPassword(tmpSession);
        }
        finally
        {
            if(tmpSession != null) tmpSession.close();
        }

        // Decodes the text stored on the record; the record's output text is placed in eventText
        // separately.
        PropServRAConfig extractor = new PropServRAConfig(record.getConfigText());

        PropServEvent pse = new PropServEvent();
        pse.systemLocationPath = extractor.getSystemLocPath();
        pse.generationTime = extractor.getGenerationTime();
        pse.alarmCategory = extractor.getAlarmCategory();
        pse.fromState = extractor.getFromState();
        pse.toState = extractor.getToState();
        pse.critical = extractor.isCritical();
        pse.eventText = record.getOutputText();
        try
        {
            Service svc = new Service();
            Call call =
                (Call) svc.createCall();

            // The endpoint is always HTTPS to the parent address with a fixed path.
            String serviceURL = "https://" + parentIP ;
            serviceURL += "/_common/webservices/PropServRA";
            call.setTargetEndpointAddress(serviceURL);

            call.setUsername(OPERATOR_LOGIN);
            call.setPassword(passwd);

            // The bean mapping lets Axis serialize PropServEvent's fields as the urn:PropServRA
            // PropServEvent XML type. That type is also declared for the single parameter.
            QName qName = new QName("urn:PropServRA", "PropServEvent");
            call.registerTypeMapping(PropServEvent.class, qName,
                    new BeanSerializerFactory(
                            PropServEvent.class, qName),
                    new BeanDeserializerFactory(
                            PropServEvent.class, qName));
            call.setOperationName(new QName("PropServRA", "eventReceived"));
            call.addParameter("arg1", qName, ParameterMode.IN);

            // No return value is expected; a normal return from invoke counts as delivery.
            call.setReturnType(XMLType.AXIS_VOID);
            call.invoke(new Object[] {pse});
            updateStatus(request, CoreRARecord.RA_COMPLETED, "Propagate To Server alarm action executed successfully.");
            // A successful call shows the parent is reachable, so every parked request is
            // resubmitted.
            launchPendingRequests();
        }
        catch(Exception ex)
        {
            Throwable cause = ex.getCause();
            String errMsg;
            // Only a cause message that starts with "Connection refused" is treated as the parent
            // being down. Any other exception fails the request at once.
            if((cause != null) && (cause.getMessage() != null) && cause.getMessage().startsWith("Connection refused"))
            {
                setStatus("Cannot access parent server on \""+parentIP+"\"");
                // Retries while the request is younger than the limit. For example, with 86,400
                // the limit is 86,400,000, so a request aged 90,000,000 takes the else branch. Its
                // message then reports 90,000,000 / 3,600,000 = 25 hours, truncated by integer
                // division.
                if(request.getAge() < maxRetryDuration*1000)
                {
                    errMsg = "Propagate to Server alarm action has been rescheduled.";
                    // Marked pending before parking, so the record shows the request waiting
                    // rather than failed.
                    updateStatus(request, CoreRARecord.RA_PENDING, errMsg);
                    retryLater(request);
                }
                else
                {
                    errMsg = "\"Propagate to Server\" alarm action cannot be executed" +
                        " because server \""+
                        parentIP + "\" has " +
                        "not been accessible for more than " +
                        request.getAge()/(3600*1000) + " hours";
                    updateStatus(request, CoreRARecord.RA_FAILED, errMsg);
                    // The parked requests are resubmitted so execute handles each one again.
                    launchPendingRequests();
                }
            }
            else
            {
                errMsg = "Propagate to Server alarm action failed: "+ex.getMessage();
                updateStatus(request, CoreRARecord.RA_FAILED, errMsg);
                launchPendingRequests();
            }
            if (trace.general)
            {
                trace.error(errMsg, ex);
            }
            // Every path through this catch, including a rescheduled retry, ends by throwing, so
            // processRequest reports the attempt as failed.
            throw new RAFailedException(errMsg, ex);
        }
    }

    /**
     * Resubmits every parked request in order and empties the list. Requests that their service
     * queues reject are dropped, not kept.
     */
    private void launchPendingRequests()
    {
        synchronized (pendingRecords)
        {
            if(!pendingRecords.isEmpty())
            {
                Iterator it = pendingRecords.iterator();
                while(it.hasNext())
                {
                    RAServiceRequest request = (RAServiceRequest) it.next();
                    addRequestToServiceQueue(request);
                    it.remove();
                }
            }
        }
    }

    /**
     * Flags the parent as down and parks the request together under the lock, then schedules the
     * retry event. parentServerAvailable stays false until that event runs.
     */
    private void retryLater(RAServiceRequest request)
    {
        synchronized (pendingRecords)
        {
            parentServerAvailable = false;
            pendingRecords.add(request);
        }
        retryTimedEvent.schedule(retryInterval);
    }

}
