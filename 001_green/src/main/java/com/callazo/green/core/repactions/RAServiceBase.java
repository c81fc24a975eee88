/*
 * Provides the shared machinery for alarm action services; a subclass supplies getType and
 * execute, and may override getConfigTextHelper. processRequest dispatches incoming requests and
 * records an execute or test request as current while execute runs, so abort and abortAll can flag
 * it through isAborted. Queued requests are removed from the RAServiceRequestQ that createServiceQ
 * installs. Static helpers list the action clones the product offers, map type numbers to service
 * names and event info numbers, and find a running service by name. init must run before
 * processRequest, abort, abortAll or isAborted, because they lock on the current-request holder it
 * creates.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceImplBase;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.ComparatorFactory;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.event.CoreEventManager;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.EventAdapter;
import com.callazo.green.core.hierserv.HSUtil;
import com.callazo.green.core.main.Core;
import com.callazo.green.core.main.CoreProduct;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;

/**
 * Abstract service to handle reporting service requests.
 * @noinspection ClassWithTooManyDependencies, ClassWithTooManyMethods
 */
public abstract class RAServiceBase extends CJServiceImplBase
{
    /**
     * Holder for the request now in execute and its abort flag. init creates it, and it is also
     * the lock for both fields.
     */
    private CurrentRequest theCurrentRequest;

    /**
     * Type numbers double as indexes into raServiceNames, so each constant must match the position
     * of its name. getInfoNumber maps them to 7002 and up.
     */
    public static final int RATYPE_FILEWRITE       = 0;
    public static final int RATYPE_PRINT           = 1;
    public static final int RATYPE_EMAIL           = 2;
    public static final int RATYPE_SNMP            = 3;
    public static final int RATYPE_RUNPROGRAM      = 4;
    public static final int RATYPE_WRITEPROPERTY   = 5;
    public static final int RATYPE_ALPHAPAGER      = 6;
    public static final int RATYPE_WAPNOTIFY       = 7;
    public static final int RATYPE_DBWRITE         = 8;
    public static final int RATYPE_POPUP           = 9;
    public static final int RATYPE_PROPSERV        = 10;

    private static final CJTrace trace = new CJTrace(RAServiceBase.class);

    /**
     * Indexed by RATYPE value; for example, RATYPE_EMAIL (2) gives "EMailRA".
     */
    public static final String[]  raServiceNames = {"FileWriteRA",
                                                    "PrintRA",
                                                    "EMailRA",
                                                    "SnmpRA",
                                                    "RunProgramRA",
                                                    "WritePropertyRA",
                                                    "AlphaPagerRA",
                                                    "WapNotifyRA",
                                                    "DatabaseWriteRA",
                                                    "PopupRA",
                                                    "PropServRA"};

    /**
     * Both fields are read and written only while holding this object's monitor.
     */
    private class CurrentRequest
    {
        public CJServiceRequest request;
        public boolean          fAborted;

        public CurrentRequest()
        {
            request = null;
            fAborted = false;
        }
    }

    public abstract int getType();

    /**
     * Returns a list with the currently available reporting actions.
     * @param   session - the core data session
     * @return  a list with the currently available reporting actions
     */
    public static List getAvailableRAs(CoreDataSession session)
    {
        // A clone node is added only when the product enables that action. The propagate action
        // also requires this server to be a child hierarchical server.
        List raClones = new ArrayList();

        if (CoreProduct.doesFileWriteRA())
            raClones.add(session.getExpectedNode("#notificationclones/filewritera"));
        if (CoreProduct.doesDatabaseWriteRA())
            raClones.add(session.getExpectedNode("#notificationclones/dbwritera"));

        if (CoreProduct.doesPrintRA())
            raClones.add(session.getExpectedNode("#notificationclones/printra"));
        if (CoreProduct.doesEmailRA())
            raClones.add(session.getExpectedNode("#notificationclones/emailra"));

        if (CoreProduct.doesAlphaPagerRA())
            raClones.add(session.getExpectedNode("#notificationclones/alphapagerra"));

        if (CoreProduct.doesRunProgramRA())
            raClones.add(session.getExpectedNode("#notificationclones/runprogramra"));
        if (CoreProduct.doesWritePropertyRA())
            raClones.add(session.getExpectedNode("#notificationclones/writepropertyra"));

        if (CoreProduct.doesSnmpRA())
            raClones.add(session.getExpectedNode("#notificationclones/snmpra"));

        if (CoreProduct.doesPopupRA())
            raClones.add(session.getExpectedNode("#notificationclones/popupra"));

        if (CoreProduct.doesPropServRA() && HSUtil.isChildHS(session))
            raClones.add(session.getExpectedNode("#notificationclones/propservra"));

        // The insertion order above does not matter, because the list is sorted by display name
        // before it is returned.
        ComparatorFactory factory = ComparatorFactory.getInstance();
        Comparator comparator = factory.getComparator("display-name");
        Collections.sort(raClones, comparator);
        return raClones;
    }

    /**
     * Indexes the array directly, so a type outside 0 to 10 throws ArrayIndexOutOfBoundsException.
     */
    public static String getName(int type)
    {
        return raServiceNames[type];
    }

    /**
     * Returns the running service registered under key, such as a name from raServiceNames. A
     * missing service raises CJException, and a service that is not an RAServiceBase causes a
     * ClassCastException.
     */
    public static RAServiceBase getServiceFor(String key)
            throws CJException
    {
        RAServiceBase theRAManager = (RAServiceBase) Core.findService(key);
        if (theRAManager == null)
        {
            String strErr = key + " service is not running.";
            if (trace.general)
                trace.error(strErr);
            throw new CJException(strErr);
        }
        
        return theRAManager;
    }

    /**
     * Creates the current-request holder after the base initialisation.
     */
    public void init(String propertyKey, Properties prop, CJService.ErrorHandler errorHandler)
    {
        super.init(propertyKey, prop, errorHandler);

        if (trace.general)
            trace.info("Service initialized: " + getServiceName());

        setStatus("Initializing service");

        theCurrentRequest = new CurrentRequest();
    }

    public void endService()
    {
        setStatus("Service shutdown");
    }

    /**
     * Returns 0 whenever it completes; failures are reported only by throwing.
     */
    public int processRequest(CJServiceRequest request) throws CJException
    {
        switch (request.getType())
        {
        case CJServiceRequest.TYPE_NULL:

            if (trace.general)
                trace.info("NULL service request responds with SC_OK.");
            break;

        case CJServiceRequest.TYPE_MULTI:

            if (trace.general)
                trace.info("Received a MULTI service request.");
            processMulti(request);
            break;

        // Execute and test requests share one path, and the request is current only while execute
        // runs.
        case RAServiceRequest.TYPE_RA_EXECUTE:
        case RAServiceRequest.TYPE_RA_TEST:

            setStatus("Executing alarm action");

            if (trace.general)
                trace.info("Received an RA service request.");

            setCurrent(request);
            try
            {
                execute((RAServiceRequest) request);
                setStatus("Finished executing alarm action");
            }
            catch (CJException e)
            {
                setStatus("Alarm action execution failed");
                throw e;
            }
            catch (Exception e)
            {
                setStatus("Alarm action execution failed");
                throw new CJException(e.getMessage(), e);
            }
            finally
            {
                // Clearing in finally keeps an abort flag from carrying over to the next request.
                clearCurrent();
            }
            break;

        default:
            String msg = "Unknown service request type: " + request.getType();
            if (trace.general)
                trace.error(msg);
            throw new CJException(msg);
        }

        if (trace.general)
            trace.info("Finished processing service request.");

        return 0;
    }

    /**
     * Resets the abort flag together with the request, so a stale abort cannot hit the new
     * request.
     */
    private void setCurrent(CJServiceRequest request)
    {
        if (trace.general)
            trace.info("Setting the current request...");

        synchronized (theCurrentRequest)
        {
            theCurrentRequest.request  = request;
            theCurrentRequest.fAborted = false;
        }
    }

    private void clearCurrent()
    {
        if (trace.general)
            trace.info("Clearing the current request...");

        synchronized (theCurrentRequest)
        {
            theCurrentRequest.request  = null;
            theCurrentRequest.fAborted = false;
        }
    }

    /**
     * After reading the instance specific raw configuration text, performs
     * field substitutions based on recent events.
     * @param  notificationNode  instance of the notification clone
     * @param  adapter           alarm/trend history object
     * @param  eventRecord       most recent event record
     * @param  eventValues       node relative to the the latest value in the history.
     * @return                   raw configuration text with field codes replaced with values.
     */
    public String getConfigText(CoreNode notificationNode, EventAdapter adapter,
                                CoreEventRecord eventRecord, CoreNode eventValues)
    {
        // Subclasses produce the raw text. The field-code pass then uses the notification's
        // session, the event record, the latest values and the adapter's alarm source.
        String strRawConfigText = getConfigTextHelper(notificationNode, adapter, eventRecord, eventValues);

        return CoreEventManager.resolveFieldCodes(strRawConfigText,
                                                  notificationNode.getSession(),
                                                  eventRecord, eventValues, adapter.getAlarmSource());
    }

    /**
     * Returns the run condition object which decides when this RA can be executed.
      * @param notificationNode instance of the notification clone
     */
    public RunCondition getRunCondition(final CoreNode notificationNode)
    {
        // Every action uses the standard alarm-action condition unless a subclass overrides this.
        return RunCondition.createAlarmActionRunCondition(notificationNode);
    }

    // Subclasses should override this method so that they can return the config
    // text for their corresponding RA's
    public String getConfigTextHelper(CoreNode notificationNode, EventAdapter adapter,
                                      CoreEventRecord eventRecord, CoreNode eventValues)
    {
        // An action that does not override this gets an empty configuration text.
        return "";
    }

    public String getOutputText(String strRawConfigText, CoreNode notificationNode, EventAdapter adapter,
                                CoreEventRecord eventRecord, CoreNode eventValues)
    {
        // The format comes from the notification's parameters/report_text child, and field codes
        // in it are resolved against the same event data.
        String strFormat = notificationNode.getExpectedChild("parameters")
            .getExpectedChild("report_text").getValueString();

        return CoreEventManager.resolveFieldCodes(strFormat, notificationNode.getSession(),
                                                eventRecord, eventValues, adapter.getAlarmSource());
    }

    public abstract void execute(RAServiceRequest request) throws CJException;

    /**
     * Checks the running request first and falls back to the queue only when nothing is running or
     * the running record ID differs.
     */
    public void abort(long lRARecordID) throws RAException
    {
        setStatus("Aborting alarm action");

        boolean fFound = false;

        synchronized (theCurrentRequest)
        {
            if (theCurrentRequest.request != null)
            {
                CoreRARecord record = (CoreRARecord) theCurrentRequest.request.getArgs();
                if (record.getRecordID() == lRARecordID)
                {
                    // Execution is not interrupted. The flag takes effect only when the running
                    // execute next calls isAborted.
                    theCurrentRequest.fAborted = true;
                    fFound = true;
                }
            }
        }

        if (!fFound)
        {
            RAServiceRequest request =
                ((RAServiceRequestQ) theQueue).findByID(lRARecordID);
            // Throws RAException when the ID is not found or cannot be removed from the queue; in
            // that case the finishing status below is not set.
            if ((request == null) || (!theQueue.removeThis(request)))
                throw new RAException("Could not abort: alarm action not found.");

            // A queued request never reached execute, so its record is marked aborted here.
            CoreRAManager.updateStatus(request, CoreRARecord.RA_ABORTED, "Alarm action aborted by user.");
        }

        setStatus("Finished aborting alarm action");
    }

    public void abortAll()
    {
        // Flags the running request and empties the queue. Unlike abort, this method writes no
        // status for the removed queued requests.
        setStatus("Aborting all alarm actions");

        synchronized (theCurrentRequest)
        {
            if (theCurrentRequest.request != null)
                theCurrentRequest.fAborted = true;
        }

        theQueue.removeAll();

        setStatus("Finished aborting all alarm actions");
    }

    /**
     * Checks whether the user has aborted the current request.  The
     * caller should abort the task if this method returns true.
     */
    public boolean isAborted()
    {
        boolean fAborted;

        // Read under the lock so a flag set by abort on another thread is seen.
        synchronized (theCurrentRequest)
        {
            fAborted = theCurrentRequest.fAborted;
        }

        return fAborted;
    }

    public void updateStatus(RAServiceRequest request, int nResultCode, String strMsg)
    {
        // Every result is persisted. Only failures of execute requests, not test requests, are
        // also logged as events, with the action's info number and location.
        CoreRAManager.updateStatus(request, nResultCode, strMsg);
        if (nResultCode == CoreRARecord.RA_FAILED)
        {
            if (request.getType() == RAServiceRequest.TYPE_RA_EXECUTE)
            {
                CoreEventManager.logRAInfo(getInfoNumber(request), strMsg, getRALocationDbid(request));
            }
        }
    }

    private long getRALocationDbid(RAServiceRequest request)
    {
        CoreRARecord record = (CoreRARecord) request.getArgs();
        // The location is 0 when the request has no record.
        if (record != null)
            return record.getRALocation();
        return 0;
    }

    /**
     * Find out the type of RA that associates with the RA service request,
     * and return the corresponding info number (in XML), which will be
     * shown as Event Message (string) in the gui.
     * @param request the RA service request
     * @return The integer key Ex) 7002
     */
    private static int getInfoNumber(RAServiceRequest request)
    {
        CoreRARecord record = (CoreRARecord) request.getArgs();
        if (record == null)
        {
            // 7000 is the fallback code, used when there is no record or the type is unknown.
            return 7000;
        }
        return getInfoNumber(record.getRAType());
    }

    public static int getInfoNumber(int raType)
    {
        // Each known type maps to 7002 plus the type, so RATYPE_PROPSERV (10) gives 7012.
        switch (raType)
        {
            case RAServiceBase.RATYPE_FILEWRITE:
                return 7002;

            case RAServiceBase.RATYPE_PRINT:
                return 7003;

            case RAServiceBase.RATYPE_EMAIL:
                return 7004;

            case RAServiceBase.RATYPE_SNMP:
                return 7005;

            case RAServiceBase.RATYPE_RUNPROGRAM:
                return 7006;

            case RAServiceBase.RATYPE_WRITEPROPERTY:
                return 7007;

            case RAServiceBase.RATYPE_ALPHAPAGER:
                return 7008;

            case RAServiceBase.RATYPE_WAPNOTIFY:
                return 7009;

            case RAServiceBase.RATYPE_DBWRITE:
                return 7010;

            case RAServiceBase.RATYPE_POPUP:
                return 7011;

            case RAServiceBase.RATYPE_PROPSERV:
                return 7012;

            default:
                if (trace.general)
                    trace.error("Invalid RA type: "+raType);
                return 7000;
        }
    }

    public String getString(CoreNode node, String strField)
    {
        String strValue = "";

        // A field without '/' is read as a direct child's value, and a path such as "a/b" is
        // evaluated from node. The empty string is returned on CJException.
        try
        {
            if (strField.indexOf("/") < 0)
                strValue = node.getChild(strField).getValueString();
            else
                strValue = node.eval(strField);
        }
        catch (CJException ex)
        {
            if (trace.general)
                trace.error("Could not get string! Exception: " + ex);
        }

        return strValue;
    }

    public static String getValidString(String strField)
    {
        // Null, empty, or "null" in any case all become "EMPTY".
        if ( (strField == null) || (strField.length() == 0)
          || (strField.equalsIgnoreCase("null")) )
            return "EMPTY";
        else
            return strField;
    }

    public int getInt(CoreNode node, String strField)
    {
        String strValue;
        int nValue = 0;

        // Looks up the value the same way as getString, then parses it as an integer; 0 is
        // returned on CJException.
        try
        {
            if (strField.indexOf("/") < 0)
                strValue = node.getChild(strField).getValueString();
            else
                strValue = node.eval(strField);

            nValue = Integer.parseInt(strValue);
        }
        catch (CJException ex)
        {
            if (trace.general)
                trace.error("Could not get integer value! Exception: " + ex);
        }

        return nValue;
    }

    public boolean getBool(CoreNode node, String strField)
    {
        // The node found must be a CoreBooleanNode, and false is returned on CJException.
        try
        {
            if (strField.indexOf("/") < 0)
                return ((CoreBooleanNode) node.getChild(strField)).getValue();
            else
                return ((CoreBooleanNode) node.evalToNode(strField)).getValue();
        }
        catch (CJException ex)
        {
            if (trace.general)
                trace.error("Could not get boolean value! Exception: " + ex);
        }
        return false;
    }

    protected void createServiceQ()
    {
        // Installs the queue type that abort casts theQueue to when it searches by record ID.
        theQueue = new RAServiceRequestQ();
    }

    /**
     * Implement this function to return proposed configuration text for the
     * indicated template RA.  This text is generally used in the instance configuration
     * screen to prompt the user with appropriate tokens that need to be replaced with
     * specific parameters, data fields, etc.
     *
     * @param  raTemplateDbid       the database ID pointing to the PersistnodeRA for the
     *                              specific template RA that will be used to control
     *                              the proposed instance.
     * @param  raType               the integer index into the type of RA - same as in
     *                              the exec methods of this class.
     * @return                      the configuration text for the new instance of an RA
     *
     * @throws UnsupportedOperationException  unless overridden in a specific RA.
     */
    public static String formatConfigText(int raTemplateDbid, int raType)
    {
        // Called through this class, it always throws UnsupportedOperationException.
        throw new UnsupportedOperationException("not implemented");
    }

   
}
