/*
 * Alarm action that evaluates an expression against the data tree and writes a configured value to
 * the node it selects. getConfigTextHelper stores the expression and value as a two-field
 * pipe-delimited string. execute splits that string with the inner ConfigExtractor, rejects empty
 * or sentinel values, then opens a data session, writes, commits and closes it. The service user
 * session behind it is static and shared by every instance: startupService creates it, endService
 * closes it, and a static timed event disconnects it when the queue is idle. execute cancels that
 * pending disconnect when it starts and schedules it again when it finishes with nothing left
 * queued.
 */
package com.callazo.green.core.repactions;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.event.CoreEventRecord;
import com.callazo.green.core.event.EventAdapter;
import com.callazo.green.core.main.CoreProduct;

import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Alarm action that writes a value to the property selected by an expression.
 * Momentary properties only update the field device, not the database.
 */
public class WritePropertyRA extends RAServiceBase
{
    private static final CJTrace trace = new CJTrace(WritePropertyRA.class);
     //static members  to hold disconnection logic stuff for the service
    private static ServiceUserSession serviceUserSession;
    /**
     * Shared timed task that disconnects the static session. It reads the field when it runs, so
     * it acts on whichever session startupService created most recently.
     */
    private static TimedEvent disconnectEvent = new TimedEvent() {
            public void run() {
                ConnectionManager.disconnectUser(serviceUserSession);
            }
            @Override
            public String getName()        {
                return("Disconnect WritePropertyRA Service");
            }
        };

    /**
     * returns the RA type code of this service
     *
     * @return the RA type code
     */
    @Override
    public int getType()
    {
        return(RATYPE_WRITEPROPERTY);
    }
    /**
     * This CLASS contains logic to take a formatted string and extract config data into its internal data.
     * These public class methods:  constructor and member get methods.
     */
    public class ConfigExtractor
    {
        /**
         * Both fields default to empty, so a config text with a missing field leaves that field
         * empty, and execute then fails its empty check.
         */
        private String    strExpression = "";
        private String    strValue = "";
        /**
         * Constructs a configuration extractor from user input string
         * @param strConfigText Cofiguration string (delimited)
         */
        public ConfigExtractor(String strConfigText)
        {
            if (trace.general)
            {
                trace.info("Extracting config string: " + strConfigText);
            }
            // Expects the expression and then the value; tokens after the second are ignored. The
            // literal EMPTY, in any letter case, is read as an empty field.
            StringTokenizer tokens = new StringTokenizer(strConfigText, "|");
            try
            {
                strExpression = tokens.nextToken();
                // If only one token exists, this call throws: the expression keeps its token, the
                // value stays empty, and the EMPTY checks below are skipped.
                strValue = tokens.nextToken();
                if(strExpression.equalsIgnoreCase("EMPTY"))
                {
                    strExpression = "";
                }
                if(strValue.equalsIgnoreCase("EMPTY"))
                {
                    strValue = "";
                }
            }
            catch (NoSuchElementException ex)
            {
                if (trace.general)
                {
                    trace.error("String token not found! Exception: " + ex);
                }
            }
        } // ConfigExtractor()

        /**
         * Gets the expression specified in this configuration
         * @return    expression specified in this configuration
         */
        public String getExpression()
        {
            return(strExpression);
        }
        /**
         * Gets the value field specified in this configuration
         * @return value field specified in this configuration
         */
        public String getValue()
        {
            return(strValue);
        }
    }

    /**
     * The result depends only on the product's write-property feature flag.
     */
    public boolean isServiceStartable(String propertyKey, Properties p)
    {
        return CoreProduct.doesWritePropertyRA();
    }
    /**
     * Concrete Implementation of ServiceBase:  CALL FATHER FIRST - sets private data.  On startup Service PERMITS immediate CONNECTION
     * to a ServiceUserSession, into the services branch.
     */
    @Override
    public void startupService()
    {
        setStatus("Starting up service");
        super.startupService();
        // The shared session is created only after base startup. execute opens its data sessions
        // on it and the disconnect event disconnects it, so startupService has to run before any
        // request is executed.
        serviceUserSession = new ServiceUserSession(serviceName);
    } // startupService()
    /**
     * concrete implementation.
     *
     * @param notificationNode
     * @param adapter
     * @param eventRecord
     * @param eventValues
     * @return Formatted config string
     */
    @Override
    public String getConfigTextHelper(CoreNode notificationNode,
                EventAdapter adapter,
                CoreEventRecord eventRecord,
                CoreNode eventValues)
    {
        // The expression and value are passed on to formatConfigText, which applies getValidString
        // to each; the result has the form expression|value.
        CoreNode node = notificationNode.getExpectedChild("parameters");
        String strExpression = getString(node, "expression");
        String strValue = getString(node, "value");
        return(formatConfigText(strExpression, strValue));
    } // getConfigTextHelper()
    /**
     * Formats a config text string
     * @param strExpression String and expression value
     * @param strValue String and general value carrier
     * @return Formatted string (validated and delimited)
     */
    public static String formatConfigText(String strExpression,String strValue)
    {
        String strConfigText = getValidString(strExpression) + "|" + getValidString(strValue);
        if (trace.general)
        {
            trace.info("Formatted config string: " + strConfigText);
        }
        return(strConfigText);
    } // formatConfigText()
    /**
     * Executes a WritePropertyRA
     * @param request  the request that needs to be satisfied
     */
    @Override
    public void execute(RAServiceRequest request) throws CJException
    {
        try
        {
            // Cancels any pending disconnect before work starts, so the shared session is not
            // disconnected during the write; the outer finally schedules it again.
            disconnectEvent.unschedule();
            // status codes: 2 executing, 3 succeeded, 4 failed, 5 aborted
            updateStatus(request, CoreRARecord.RA_EXECUTING, "Write Property alarm action is executing.");
            String                strExpression;
            String                strValue;
            ConfigExtractor     extractor;

            CoreRARecord record = (CoreRARecord)request.getArgs();
            if (record == null)
            {
                String strErr = "Write Property alarm action failed: Service request record object is null.";
                if (trace.general)
                {
                    trace.error(strErr);
                }
                updateStatus(request, CoreRARecord.RA_FAILED, strErr);
                throw new RAFailedException(strErr);
            }
            if (isAborted())
            {
                String msg = "Write Property alarm action aborted by user.";
                updateStatus(request, CoreRARecord.RA_ABORTED, msg);
                throw new RAAbortedException(msg);
            }
            extractor = new ConfigExtractor(record.getConfigText());
            strExpression = extractor.getExpression();
            if (trace.general)
            {
                trace.info("Expression: " + strExpression);
            }
            // An expression that is missing from the config, or given as EMPTY, ends here as a
            // failure.
            if (strExpression.length() == 0)
            {
                String strErr = "Write Property alarm action failed: Expression field is empty.";
                if (trace.general)
                {
                    trace.error(strErr);
                }
                updateStatus(request, CoreRARecord.RA_FAILED, strErr);
                throw new RAFailedException(strErr);
            } // if
            // A leading exp: prefix, matched case-sensitively, is stripped; for example, exp:a/b
            // becomes a/b. Without the prefix the text is used as it is.
            if (strExpression.regionMatches(0,"exp:",0,4))
            {
                strExpression = strExpression.substring(4);
            } // if
            if (trace.general)
            {
                trace.info("Expression: " + strExpression);
            }
            strValue = extractor.getValue();
            // An empty value and the sentinel strings ERROR, INVALID, UNKNOWN and WRONG EVENT TYPE
            // are rejected with exact, case-sensitive matches, before any session is opened.
            if(strValue.length() == 0
             || strValue.equals("ERROR")
             || strValue.equals("INVALID")
             || strValue.equals("UNKNOWN")
             || strValue.equals("WRONG EVENT TYPE"))
                         {
                StringBuffer    strBuf = new StringBuffer(256);
                if (strValue.length() == 0)
                {
                    strBuf.append("Write Property alarm action failed: Value field is empty.");
                }
                else
                    {
                    strBuf.append("Write Property alarm action failed: Invalid value field: ");
                    strBuf.append(strValue);
                }
                if (trace.general)
                {
                    trace.error(strBuf.toString());
                }

                updateStatus(request, CoreRARecord.RA_FAILED, strBuf.toString());
                throw new RAFailedException(strBuf.toString());
            } // if
            else
            {
                //   Write the value to the database
                CoreDataSession session = null;
                try
                {
                    // The data session is opened on the shared service user session; once open
                    // succeeds, the finally below closes it on every path.
                    session = CoreDataSession.open(serviceUserSession, 9);
                    // An audit transaction is begun for the session's operator and attached to the
                    // session before the tree is read or written.
                    AuditLog log = AuditLog.beginTransaction(session.getOperator(),null, "Write Property Alarm Action", "");
                    session.setAuditLog(log);
                    //  walk through the tree to find the node
                    CoreNode root = session.getRoot();
                    CoreNode nodeProperty = null;
                    nodeProperty = root.evalToNode(strExpression);
                    // A read-only target fails the request before any value is set; the finally
                    // still closes the session.
                    if (nodeProperty.getFlag(CoreNode.IS_READ_ONLY))
                    {
                        StringBuffer strBuf = new StringBuffer(256);
                        strBuf.append("Write Property alarm action failed: Expression '");
                        strBuf.append(strExpression);
                        strBuf.append("' is marked as READ ONLY. Value '");
                        strBuf.append(strValue);
                        strBuf.append("' could not be written to the database nor to the device.");
                        if (trace.general)
                        {
                            trace.error(strBuf.toString());
                        }
                        updateStatus(request, CoreRARecord.RA_FAILED, strBuf.toString());
                        throw new RAFailedException(strBuf.toString());
                    }
                    // Read before the write so that the completion message can say whether only
                    // the field device was updated.
                    boolean fMomentary = nodeProperty.getFlag(CoreNode.IS_MOMENTARY);
                    // The text <clear>, in any letter case, becomes null, and null is what
                    // setValueStringAfterValidation receives instead of the text.
                    if (strValue.equalsIgnoreCase("<clear>"))
                    {
                        strValue = null;
                    }
                    nodeProperty.setValueStringAfterValidation(strValue);
                    // The commit comes after the write; if validation throws first, nothing is
                    // committed.
                    session.commit();
                    String strMsg = "";
                    if(fMomentary)
                    {
                        if (trace.general)
                        {
                            trace.info("MOMENTARY node detected - field device should only be updated.");
                        }
                        strMsg = "Field device property value was updated successfully - database was not changed due to MOMENTARY setting.";
                    } else
                    {
                        strMsg = "Property value was updated successfully.";
                    }
                    updateStatus(request, CoreRARecord.RA_COMPLETED, strMsg);
                }
                catch(CoreDatabaseException ex)
                {
                    // Each handler records the failure status with the exception's own message,
                    // adds the same context text to the exception and rethrows it, so the caller
                    // sees the original exception type.
                    String strErr = "Write Property alarm action failed: Property value could not be updated. Error: ";
                    if (trace.general)
                    {
                        trace.error(strErr, ex);
                    }
                    updateStatus(request, CoreRARecord.RA_FAILED, strErr + ex.getMessage());
                    ex.addInfo(strErr);
                    throw ex;
                }
                catch(CoreExpressionException ex)
                {
                    String strErr = "Write Property alarm action failed: Expression node not found in database. Error: ";
                    if (trace.general)
                    {
                        trace.error(strErr, ex);
                    }
                    updateStatus(request, CoreRARecord.RA_FAILED, strErr + ex.getMessage());
                    ex.addInfo(strErr);
                    throw ex;
                }
                catch(CJDataValueException ex)
                {
                    String strErr = "Write Property alarm action failed: Value type did not match node type. Error: ";
                    if (trace.general)
                    {
                        trace.error(strErr, ex);
                    }
                    updateStatus(request, CoreRARecord.RA_FAILED, strErr + ex.getMessage());
                    ex.addInfo(strErr);
                    throw ex;
                }
                finally
                {
                    if(session != null)
                    {
                        session.close();
                    }
                }
            } // else
        } // try
        finally
        {
            // Runs on success and on failure. The disconnect is scheduled only when no other
            // request is queued, so back-to-back requests keep the shared session connected.
            // disconnectInterval is divided by 1000 before it is passed to schedule.
            if (getQueueSize() == 0)
            {
                disconnectEvent.schedule(disconnectInterval / 1000);
            }
        }
    } // execute()
    @Override
    public void endService()
    {
        // The shared session is closed before base shutdown; because the field is static, this
        // closes the session for every instance.
        serviceUserSession.close();
        super.endService();
    }
} // class WritePropertyRA
