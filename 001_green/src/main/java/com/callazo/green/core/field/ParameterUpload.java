/*
 * Uploads parameter values from field devices into the database for an equipment node and its
 * subtree, or only reports how they differ. uploadParametersWithCommit and getDetailsList each
 * open their own CoreDataSession and pass it to uploadParameters, which switches it to a field
 * data session and runs UploadParametersWalker. The walker queues uploads on a first pass, fetches
 * the deferred values, then compares database and field values on a second pass, building a
 * details list and feeding an optional ParameterMismatchConsumer. Only the commit path writes, and
 * only when there is no consumer or the consumer approves. checkNodeAgainstField uses device
 * status and sync state to choose between an automatic upload and marking the device for download.
 */
package com.callazo.green.core.field;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreBACnetEquipmentNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreIntegrityException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.TreeWalker;
import com.callazo.green.core.data.TreeWalkerException;
import com.callazo.green.core.download.DeviceEquipmentStatus;
import com.callazo.green.core.download.DeviceEquipmentStatusList;
import com.callazo.green.core.download.DownloadService;
import com.callazo.green.core.download.DownloadServiceUtility;
import com.callazo.green.core.gcp.InstanceOverride;
import com.callazo.green.core.ui.UserSession;

import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * This is a class containing static utility methods related to parameter uploads.
 */
public class ParameterUpload
{

    /**
     * Shared trace whose general, detail, verbose and on flags gate every log call in this class
     * and in the walker.
     */
    private static final CJTrace trace = new CJTrace(ParameterUpload.class);

    /**
     * Private constructor, since the class holds only static helpers and the nested walker.
     */
    private ParameterUpload()
    {
    }
    /**
     * This method uses direct access to the a CoreDataSession.
     *
     * Prepares the Upload Parameters helper class and uploads the parameters from the field for the equipment
     * and all of its children nodes.
     */
    public static void uploadParametersWithCommit(CoreNode node, boolean force, boolean uploadUDOnly,
                                                  ParameterMismatchConsumer transConsumer)
        throws CJException
    {
        // Both stay null until opened so the catch and finally blocks can tell what needs closing.
        CoreDataSession myCoreDataSession = null;
        AuditLog auditLog = null;

        // Nodes in this category are skipped when only upload-for-UD nodes are wanted, so nothing
        // is opened or audited.
        if(node.isInCategory(524288) && uploadUDOnly)
        {
          
          return;
        }

        // The cast is reached only for nodes in this category; equipment inside a modeled device
        // is never uploaded here.
        if(node.isInCategory(8192) && ((CoreEquipmentNode) node).inModeledDevice())
        {
            return;
        }

        CoreEquipmentNode newNode = null;
        try
        {
            final String uploadingMsg = "Preparing to upload parameters from the field";
            if(trace.general)
            {
                trace.info(uploadingMsg + " for: " + node);
            }

            // Works on a separate session rather than the caller's, so the uploaded values reach
            // the database only through the commit below and are dropped if it is skipped.
            UserSession userSession = node.getSession().getUserSession();
            myCoreDataSession = CoreDataSession.open(userSession, 5);
            newNode = (CoreEquipmentNode) myCoreDataSession.getCorrespondingCoreNode(node);

            // The audit transaction is attached to the session before the walk so changes made
            // while uploading are recorded under this message.
            auditLog = AuditLog.beginTransaction(userSession.getOperator(), newNode, uploadingMsg, "");
            myCoreDataSession.setAuditLog(auditLog);

            // diffsOnly is false, so the walker writes field values onto the nodes and may mark
            // read-only devices for memory download.
            ArrayList paramUploadList = uploadParameters(newNode, force, uploadUDOnly, false, myCoreDataSession,
                                                         transConsumer);

            // only commit if there is no consumer or the consumer has approved the commit
            if(transConsumer == null || ((transConsumer != null) && transConsumer.doCommit()))
            {
                // Commit happens only after the walk succeeded; if the consumer declines, the
                // session is closed in finally without committing and no audit details are added.
                newNode.validateParstamp();
                myCoreDataSession.commit();
                // add the upload details to the audit
                for(int x = 0; x < paramUploadList.size(); x++)
                {
                    // Each entry may hold several lines separated by CR/LF; each line becomes its
                    // own audit detail, and any line other than the Version and Parameters
                    // headings is indented by five spaces.
                    final String detail = (String) paramUploadList.get(x);
                    final String newLine = "\r\n";
                    final StringTokenizer tokens = new StringTokenizer(detail, newLine);
                    final int n = tokens.countTokens();
                    String token;
                    for(int i = 0; i < n; i++)
                    {
                        token = tokens.nextToken();
                        if(!token.equalsIgnoreCase("Version") && !token.equalsIgnoreCase("Parameters"))
                        {
                            token = "     " + token;
                        }
                        auditLog.addDetail(token);
                    }
                }
                // An empty list still leaves one audit detail, so every committed upload has a
                // recorded outcome.
                if(paramUploadList.size() == 0)
                {
                    auditLog.addDetail("Parameter upload completed.  There were no parameters to upload from the field.");
                }
                // Runs only after a successful commit.
                FieldUtility.clearUVFlag(newNode);
                if(trace.general)
                {
                    trace.info("Parameter upload was successful.");
                }
            }
        }
        catch(Exception ex)
        {
            // On any failure the audit log is closed, the equipment is marked and added to
            // download with flag 16 (if the node lookup got that far), and the error is rethrown
            // as PARAM_UPLOAD_ERROR carrying the original message.
            if(auditLog != null)
            {
                auditLog.close();
            }
            if(newNode != null)
            {
                FieldUtility.markAndAddToDownload(newNode, 16);
            }
            if(trace.general)
            {
                trace.error("Parameter upload failed. ", ex);
            }
            throw new CJException(ErrorNumber.PARAM_UPLOAD_ERROR, ex.getMessage());
        }
        finally
        {
            // Runs on success, on a declined commit and on failure, so the session opened above is
            // always released.
            if(auditLog != null)
            {
                auditLog.close();
            }
            if(myCoreDataSession != null)
            {
                myCoreDataSession.close();
            }
        }
    }

    /**
     * Compares a node's equipment against the field and reacts to a mismatch; it returns quietly
     * when the connection manager is not initialized and logs, without rethrowing, when no
     * equipment can be found.
     */
    public static void checkNodeAgainstField(CoreNode node)
    {
        if(!ConnectionManager.isInitialized())
        {
            return;
        }

        try
        {
            int parameterState = 0;

            // Status is looked up by the equipment's dbid, not by the node passed in.
            CoreEquipmentNode eqNode = (CoreEquipmentNode) node.findMyEquipment();
            // don't need to upload parameters when the status is already bad
            if(!DeviceEquipmentStatusList.isStatusGood(eqNode.getDbidObject()))
            {
                // When the status is not good but parameters can still be edited, nothing is
                // checked; when parameters cannot be edited the state is forced to a version
                // mismatch whatever the status.
                if(DeviceEquipmentStatusList.canEditParameters(eqNode.getDbidObject()))
                {
                    return;
                }
            }

            if(!DeviceEquipmentStatusList.canEditParameters(eqNode.getDbidObject()))
            {
                parameterState = CoreEquipmentNode.PARAMETER_VERSION_MISMATCH;
            }
            else
            {
                // check if field parameters are in sync with the db ones
                parameterState = eqNode.areParametersInSync(node);
            }

            // a mismatch (2) marks for memory download; a changed value (1) is handled below
            if(parameterState != CoreEquipmentNode.PARAMETER_VERSION_MISMATCH)
            {
                // With any state other than PARAMETER_VERSION_MISMATCH, only
                // PARAMETER_GFB_MISMATCH leads to action: the user is notified and the equipment
                // is marked for download with flag 4; every other state is ignored.
                if(parameterState == CoreEquipmentNode.PARAMETER_GFB_MISMATCH)
                {
                    if(trace.detail)
                    {
                        trace.info("GFB Parameter mismatch for " + eqNode);
                    }
                    UserSession user = node.getSession().getUserSession();
                    user.notifyUser(4013, "This device has been marked for memory download.");
                    FieldUtility.markAndAddToDownload(eqNode, 4);
                }
            }
            else
            {
                // Reached for PARAMETER_VERSION_MISMATCH, including the forced case above;
                // equipment whose status is READ_ONLY_U is left alone.
                if(trace.detail)
                {
                    trace.info("Parameter value has changed for " + eqNode);
                }
                if(DeviceEquipmentStatusList.getStatus(eqNode.getDbidObject()) != DeviceEquipmentStatus.READ_ONLY_U)
                {
                    // Three responses, tried in order: product-forced download with flag 2 plus
                    // starting a download task, an automatic upload with commit, or, when the
                    // status is good, marking with flag 32.
                    if(CJProduct.alwaysDownloadParamMismatch())
                    {
                        CJProduct.logFault("Unexpected parameter mismatch for " + eqNode.getPath());
                        FieldUtility.markAndAddToDownload(eqNode, 2);
                        String rule = DownloadServiceUtility.buildTaskString(false, true, false, false);
                        try
                        {
                            // A failure to start the download task is logged as a fault and not
                            // propagated, so the mark made above stays in place.
                            DownloadService.startDownloadTasks(null, rule, null, null);
                        }
                        catch(CJServiceException e)
                        {
                            CJProduct.logFault("checkNodeAgainstField: cannot start 'P' download", e);
                        }
                    }
                    else if(autoParameterUpload())
                    {
                        try
                        {
                            // Upload errors are only traced here, so checkNodeAgainstField never
                            // throws CJException to its caller.
                            uploadParametersWithCommit(eqNode, false, false, null);
                        }
                        catch(CJException e)
                        {
                            if(trace.general)
                            {
                                trace.error("Exception thrown by UploadParametersWithCommit " + e.getMessage());
                            }
                        }
                    }
                    else if(DeviceEquipmentStatusList.isStatusGood(eqNode.getDbidObject()))
                    {
                        FieldUtility.markAndAddToDownload(eqNode, 32);
                    }
                }
                else if(trace.detail)
                {
                    trace.info("Marked for U, skipping auto upload.");
                }
            }
        }
        catch(CoreNotFoundException ex)
        {
            if(trace.general)
            {
                trace.error("Error finding equipment in checkNodeAgainstField() :" + ex.getMessage());
            }
        }

    }


    /**
     * Gets a list of differences between the parameters of an equipment node in the
     * database and those in the field, without committing anything.
     *
     * The list of differences is returned as an ArrayList of description strings.
     * If the differences cannot be determined, the list holds the error message.
     *
     * Param: eqNode - equipment node to examine for differences
     *        force - if true, DO NOT mark node for memory download if state is ReadOnly
     *        uploadUDOnly - if true, only upload-for-UD nodes are examined
     */
    public static ArrayList getDetailsList(CoreNode eqNode, boolean force, boolean uploadUDOnly,
                                           ParameterMismatchConsumer transConsumer)
    {
        CoreDataSession myCoreDataSession = null;

        // The cast assumes an equipment node; modeled-device equipment returns null rather than an
        // empty list, so callers must handle both.
        if(((CoreEquipmentNode) eqNode).inModeledDevice())
        {
            return null;
        }

        ArrayList paramUploadList = new ArrayList();
        try
        {
            final String msg = "Uploading parameter differences from the field for:" + eqNode;
            if(trace.general)
            {
                trace.info(msg);
            }
            // diffsOnly is true here, so the walker compares without writing values or marking
            // read-only devices, and the session is closed without commit.
            myCoreDataSession = CoreDataSession.open(eqNode.getSession().getUserSession(), 5);
            CoreEquipmentNode newEqNode = (CoreEquipmentNode) myCoreDataSession.getCorrespondingCoreNode(eqNode);
            paramUploadList = uploadParameters(newEqNode, force, uploadUDOnly, true, myCoreDataSession, transConsumer);
        }
        catch(Exception ex)
        {
            final String newLine = "\r\n";
            final String msg = "Differences could not be determined because of the following error: ";
            if(trace.general)
            {
                trace.error(msg, ex);
            }
            // The error is folded into the returned list as four entries (newline, message,
            // newline, exception message) instead of being thrown, and also reported to the
            // consumer when one is given.
            paramUploadList.add(newLine);
            paramUploadList.add(msg);
            paramUploadList.add(newLine);
            paramUploadList.add(ex.getMessage());
            if(transConsumer != null)
            {
                transConsumer.setError(ex);
            }
            return paramUploadList;
        }
        finally
        {
            // don't commit it since all we're doing here is looking for differences
            if(myCoreDataSession != null)
            {
                myCoreDataSession.close();
            }
        }

        return paramUploadList;
    }

    /**
     * Reads the system-wide automatic upload setting; both a missing attribute (default false) and
     * a database error give false.
     */
    public static boolean autoParameterUpload()
    {
        try
        {
            return CoreDataSession.getBooleanAttribute("/trees/config/system/automatic_parameter_upload", CoreNode.VALUE, false);
        }
        catch(CoreDatabaseException e)
        {
            return false;
        }
    }

    private static ArrayList uploadParameters(CoreEquipmentNode node, boolean force, boolean uploadUDOnly,
                                              boolean diffsOnly, CoreDataSession cds,
                                              ParameterMismatchConsumer transConsumer) throws Exception
    {
        ArrayList paramUploadList = null;
        // The caller's session is switched to field access before the walker gets its field data
        // session, so the walker's reads reach the devices.
        cds.useFieldDataSession();
        FieldDataSession myFieldDataSession = cds.getFieldDataSession();
        UploadParametersWalker myWalker = new UploadParametersWalker(node, force, myFieldDataSession, transConsumer);
        try
        {
            // For equipment in this category the device's instance overrides are set before
            // walking, so they are in place for both walker passes.
            if(node.isInCategory(3145984))
            {
                CoreNode device = node.findMyDevice();
                InstanceOverride.setInstanceOverrides(device);
            }
            myWalker.setDiffsOnly(diffsOnly);
            myWalker.setUDOnly(uploadUDOnly);
            // start runs both passes; the details list read afterwards is the walker's own list,
            // not a copy.
            myWalker.start(node);
            paramUploadList = myWalker.getDifferencesList();
            return paramUploadList;

        }
        catch(TreeWalkerException e)
        {
            // A walk failure wrapping another exception is unwrapped, so callers see the
            // underlying error (for example the CJException raised for a read-only mismatch) and
            // its message ends up in their error text or list.
            if(e.getCause() != null && e.getCause() instanceof Exception)
            {
                throw (Exception) e.getCause();
            }
            else
            {
                throw e;
            }
        }
    }

    /**
     * Marks the device inside a temporary session; a database error opening that session is
     * rethrown as CoreIntegrityException.
     */
    public static void markForMemoryDownload(final CoreHWDevice node, final String auditMsg)
    {
        try
        {
            CoreDataSession.workInTempSession(node, new CoreDataSession.TempSessionWorker()
            {
                public void doWork(CoreNode tmpNode)
                {
                    // Auditing is turned off while marking so the mark itself makes no audit
                    // entries, then turned back on so that only auditMsg is logged as the detail.
                    tmpNode.getSession().setAuditEnabled(false);
                    CoreHWDevice tmpDevice = (CoreHWDevice) tmpNode;
                    tmpDevice.markForMemoryDownload();
                    tmpNode.getSession().setAuditEnabled(true);
                    tmpNode.getSession().logAuditDetail(auditMsg);
                }
            });
        }
        catch(CoreDatabaseException e)
        {
            throw new CoreIntegrityException("Error opening session", e);
        }
    }

    /**************************** INNER CLASSES *****************************************/

    /**************************** UPLOADPARAMETERWALKER *********************************/
    /*
     * To synchronize the database with the field (for parameters), we have to walk
     * down the tree and either record the differences or, for read-only nodes,
     * mark for memory download.
     *
     * NODES TO SKIP:
        1) Any node marked as temporary;
        2) Any node that is marked as Momentary.
     *
     */
    static class UploadParametersWalker extends TreeWalker
    {
        /**
         * Equipment the walk started from; relative paths in messages and consumer expressions are
         * computed against it.
         */
        private CoreEquipmentNode baseNode;

        /**
         * beenThroughOnce selects the pass: false means queue uploads, true means compare; force
         * stops read-only mismatches from marking the device.
         */
        private boolean force, beenThroughOnce;
        private boolean uploadUDOnly = false;
        private boolean differencesOnly = false;
        /**
         * Created lazily on first use and then reused for every message in this walk.
         */
        private PropertyResource propertyResource = null;
        private FieldDataSession aFieldDataSession = null;
        private ArrayList detailsList = new ArrayList();
        private ParameterMismatchConsumer consumer = null;
        /**
         * Priority used both for each queued upload and for fetching the deferred results.
         */
        private FieldPriority priority = FieldPriority.PARUPLOAD;

        public UploadParametersWalker(CoreEquipmentNode node, boolean force, FieldDataSession fieldDataSession,
                                      ParameterMismatchConsumer consumer)
        {
            baseNode = node;
            beenThroughOnce = false;
            this.aFieldDataSession = fieldDataSession;
            this.force = force;
            this.consumer = consumer;
        }

        /**
         * Starts the walker off on the equipment node to compare differences.
         */
        @Override
        public void start(CoreNode node) throws TreeWalkerException
        {
            CoreEquipmentNode eqNode = (CoreEquipmentNode) node;
            // The equipment's parstamp is not to be set automatically during this walk; start
            // restores the uploaded stamp itself at the end.
            eqNode.dontSetParstamp();
            // A GFB mismatch aborts before any upload: the device is marked for memory download (a
            // lookup failure is only traced) and a TreeWalkerException carrying the message is
            // thrown.
            if(eqNode.areParametersInSync(node) == CoreEquipmentNode.PARAMETER_GFB_MISMATCH)
            {
                final String msg = "Equipment \"" + eqNode + "\" parameters in the field do not match those in the database, marking for memory download.";
                if(trace.detail)
                {
                    trace.info(msg);
                }
                try
                {
                    markForMemoryDownload((CoreHWDevice) eqNode.findMyDevice(), msg);
                }
                catch(CoreNotFoundException e)
                {
                    if(trace.detail)
                    {
                        trace.error("Unable to mark for download.", e);
                    }
                }
                throw new TreeWalkerException(msg);
            }

            final String msg = "Uploading parameters from the field for node " + node;
            if(trace.general)
            {
                trace.info(msg);
            }

            // first pass queues the uploads, second pass compares the uploaded values
            aFieldDataSession.deferAccess();
            super.start(node);
            beenThroughOnce = true;
            try
            {
                if(uploadUDOnly)
                {
                    // UD-only mode fetches with the variant that ignores busy nodes; a CJException
                    // from either fetch is wrapped so start keeps its declared exception type.
                    node.getSession().getDeferredNodesIgnoreBusy(-1L, true, true, priority);
                }
                else
                {
                    node.getSession().getDeferredNodes(-1L, true, true, priority);
                }
            }
            catch(CJException e)
            {
                throw new TreeWalkerException(e);
            }
            // The parstamp as uploaded from the field is saved before the comparison pass and
            // written back after it, so the equipment ends with the field stamp whatever the
            // second pass set.
            final String fieldStamp = eqNode.getParStampValue();
            super.start(node);
            eqNode.setParStampValue(fieldStamp);
            // Reset so the walker starts with the queueing pass if start is called again.
            beenThroughOnce = false;

        }

        /**
         * Returns the small list of differences found when processing this upload.
         * The list is of strings of description of each difference.
         */
        public ArrayList getDifferencesList()
        {
            return this.detailsList;
        }

        /**
         * Gets the static text resource used to build the difference messages
         */
        public PropertyResource getPropertyResource(Locale locale)
        {
            // The locale is used only on the first call; later calls return the cached resource
            // even for another locale.
            if(propertyResource == null)
            {
                propertyResource = new PropertyResource(locale, "StaticText");
            }
            return propertyResource;
        }

        /**
         * wantReal true gives the database value, false the current value on the node (the
         * uploaded field value after the fetch); a conversion error is traced and gives null.
         */
        private String getCanonical(CoreNode node, boolean wantReal)
        {
            try
            {
                if(wantReal)
                {
                    return node.getDbCanonicalValueString();
                }
                else
                {
                    return node.getCanonicalValueString();
                }
            }
            catch(CJDataValueException ex)
            {
                if(trace.general)
                {
                    trace.error("Cannot get canonical value string for node " + node + ": " + ex);
                }
                return null;
            }
        }

        /**
         * A null database value matches a null or empty field value; otherwise the strings must be
         * equal. Example: (null, "") is true, ("", null) is false, ("5", "5") is true.
         */
        private boolean compareValues(String oldValue, String newValue)
        {
            if(oldValue == null && newValue == null)
            {
                return true;
            }
            else if(oldValue == null && newValue.length() == 0)
            {
                return true;
            }
            else if(oldValue == null)
            {
                return false;
            }
            else
            {
                return oldValue.equals(newValue);
            }
        }

        /**
         * Turns null into an empty string so messages never print the word null.
         */
        private String showValue(String value)
        {
            return (value == null) ? "" : value;
        }

        @Override
        protected void process(CoreNode node) throws Exception
        {
            if(trace.verbose)
            {
                trace.info("In method process() for uploadParameter at node " + node + ". ");
            }
            // Nodes that fail the type check are not uploaded or compared, but their children are
            // still walked.
            if(isRightTypeNode(node))
            {
                if(!beenThroughOnce)
                {
                    // On the queueing pass sub-access nodes are skipped, and in UD-only mode so is
                    // the equipment's own parstamp node.
                    if(!node.isSubAccess())
                    {
                        final CoreNode eqNode = node.findMyEquipment();
                        if(uploadUDOnly && ((CoreEquipmentNode) eqNode).isMyParStamp(node))
                        {
                            if(trace.verbose)
                            {
                                trace.info("Found ParStamp node: " + eqNode.getRelativePath(node) + " Not uploading for UD only mode.");
                            }
                        }
                        else
                        {
                            if(trace.verbose)
                            {
                                trace.info("Uploading parameter for " + node + ". ");
                            }
                            this.aFieldDataSession.doUpload(node, false, false, priority.intValue());
                        }
                    }


                }
                else
                {
                    final String oldValue = getCanonical(node, true);
                    final String newValue = getCanonical(node, false);
                    // A node marked for delete always counts as a difference, even when the two
                    // values match.
                    if(node.getMarkedForDelete() || !compareValues(oldValue, newValue))
                    {
                        // to cover all the current ReadOnly cases
                        if(!force && node.getIsReadOnly() && !differencesOnly)
                        {
                            final CoreHWDevice device = (CoreHWDevice) node.findMyDevice();
                            final String msg = "Device \"" + device + "\" does not match database, marking for memory download.\n" +
                                               "Details: \"" + baseNode + "\" Parameter=" + node.getRelativePath(baseNode) +
                                               ", database=" + showValue(oldValue) + ", field=" + showValue(newValue);
                            markForMemoryDownload(device, msg);

                            if(trace.detail)
                            {
                                trace.info(msg);
                            }
                            throw new CJException(msg);
                        }
                        // The consumer sees the difference before it is formatted, and formatting
                        // may overwrite the node's value with the field value.
                        if(consumer != null)
                        {
                            addToConsumer(node, oldValue, newValue);
                        }
                        formatAndAddToList(node, oldValue, newValue);
                    }
                }
            }

            // Uses the unfiltered children so nodes hidden from normal child lists are still
            // visited on both passes.
            walkChildrenList(node.getUnfilteredChildren());
        }

        private void formatAndAddToList(CoreNode node, String oldValue, String newValue)
        {
            String showNewValue = showValue(newValue);
            String showOldValue = showValue(oldValue);
            final Locale locale = node.getSession().getOperator().getUserLocale();
            PropertyResource pr = getPropertyResource(locale);
            final int timeFormat = node.getSession().getUserSession().getTimeFormat();
            final int dateFormat = node.getSession().getUserSession().getDateFormat();
            String msg = null;

            // Three cases: a node created by the upload exists only in the field, a node marked
            // for delete exists only in the database, and otherwise the value changed; outside
            // diffs-only mode the first and last also write the field value onto the node.
            if(node.getNewlyCreated())
            {
                if(differencesOnly)
                {
                    msg = node.getRelativePath(baseNode) + ": " + pr.lookup("only_in_field") + " \"" + showNewValue + "\"";
                }
                else
                {
                    msg = node.getRelativePath(baseNode) + ": " + pr.lookup("added") + " \"" + showNewValue + "\"";
                    // reset the value on the node
                    setValueOnNode(node, newValue);
                }
            }
            else if(node.getMarkedForDelete())
            {
                if(differencesOnly)
                {
                    msg = node.getRelativePath(baseNode) + ": " + pr.lookup("only_in_database") + " \"" + showOldValue + "\"";
                }
                else
                {
                    msg = node.getRelativePath(baseNode) + ": " + pr.lookup("deleted") + " \"" + showNewValue + "\"";
                }
            }
            else
            {
                String theNode = null;
                // The parstamp is shown by its reference name, not its path, and outside the
                // checked category its raw values are turned into locale-formatted date and time
                // strings.
                if(baseNode.isMyParStamp(node))
                {
                    theNode = node.getReferenceName();
                    // convert the parstamp into tz-specific date
                    if(!baseNode.isInCategory(524288))
                    {
                        showOldValue = CoreBACnetEquipmentNode.convertParStampToString(locale,
                                                                                       oldValue,
                                                                                       dateFormat,
                                                                                       timeFormat);
                        showNewValue = CoreBACnetEquipmentNode.convertParStampToString(locale,
                                                                                       newValue,
                                                                                       dateFormat,
                                                                                       timeFormat);
                    }
                }
                else
                {
                    theNode = node.getRelativePath(baseNode);
                }

                if(differencesOnly)
                {
                    msg = theNode + ": " + pr.lookup("database") + " = \"" + showOldValue + "\" " +
                          pr.lookup("field") + " = \"" + showNewValue + "\"";
                }
                else
                {
                    msg = theNode + " " + pr.lookup("changed_from") + " \"" + showOldValue + "\" " +
                          pr.lookup("to") + " \"" + showNewValue + "\"";
                    // reset the value on the node
                    setValueOnNode(node, newValue);
                }
            }
            final String newLine = "\r\n";
            // The parstamp entry is always put at the head of the list as heading, stamp message
            // and heading; for example [a, b] becomes [Version, stamp, Parameters, a, b].
            if(baseNode.isMyParStamp(node))
            {
                detailsList.add(0, newLine + pr.lookup("Version") + newLine);
                detailsList.add(1, msg + newLine);
                detailsList.add(2, newLine + pr.lookup("Parameters") + newLine);
            }
            else if(differencesOnly)
            {
                // In diffs-only mode a node that is both downloaded and uploaded is left out of
                // the list, though its message is still traced.
                if(!node.getIsDownloaded() || !node.getIsUploaded())
                {
                    detailsList.add(msg + newLine);
                }
            }
            else
            {
                detailsList.add(msg + newLine);
            }
            if(trace.detail)
            {
                trace.info(msg);
            }
        }

        /**
         * The parstamp is reported under the expression _VERSION_; other nodes are reported by
         * relative path, and only when they are not both downloaded and uploaded.
         */
        private void addToConsumer(CoreNode node, String oldValue, String newValue) throws Exception
        {
            String expression;
            if(baseNode.isMyParStamp(node))
            {
                expression = "_VERSION_";
            }
            else
            {
                if(!(node.getIsDownloaded() && node.getIsUploaded()))
                {
                    expression = node.getRelativePath(baseNode);
                }
                else
                {
                    return;
                }
            }
            consumer.process(node, expression, oldValue, newValue);
        }

        private void setValueOnNode(CoreNode node, String val)
        {
            // Writes the field value with source code 10 and clears the TOOLS_LOCKED attribute so
            // the value is no longer marked as locked by tools.
            node.setValueString(val, 10);
            node.clearAttribute(CoreNode.TOOLS_LOCKED);
        }

        private void setUDOnly(boolean onlyUD)
        {
            this.uploadUDOnly = onlyUD;
        }

        /**
         * The checks run in order and the first match decides. In UD-only mode a downloaded node
         * is taken if it is read-only or uploaded, but not both; in normal mode a downloaded node
         * is taken unless it is temporary or momentary. Type 63 is never taken.
         */
        private boolean isRightTypeNode(CoreNode node)
        {
            if(node.getNodeType() == 63)
            {
                return false;    //then ignore it
            }

            if(uploadUDOnly && node.getIsDownloaded() && node.getIsReadOnly() && node.getIsUploaded())
            {
                if(trace.on)
                {
                    trace.info("Ignoring this UDR node and not uploading its values " + node);
                }
                return false;
            }

            if(uploadUDOnly && node.getIsDownloaded() && node.getIsReadOnly())
            {
                return true;
            }

            if(  node.getIsDownloaded() &&
               !node.getIsTemporaryNode() &&
               !node.getIsMomentary() &&
               !uploadUDOnly)
            {
                return true;
            }

            // for upload UDO; such nodes are "uploaded"; we want only those
            if(uploadUDOnly && node.getIsDownloaded() && (node.getIsUploaded()))
            {
                return true;
            }

            return false;
        }

        private void setDiffsOnly(boolean diffs)
        {
            this.differencesOnly = diffs;
        }

    }
    /**************************** END UPLOADPARAMETERWALKER *********************************/

    public interface ParameterMismatchConsumer
    {
        /**
         * Called during the comparison pass for each difference that addToConsumer passes on;
         * throwing aborts the walk.
         */
        void process(CoreNode node, String expression, String dbValue, String fieldValue) throws Exception;

        /**
         * Checked once after the walk by uploadParametersWithCommit; false skips the commit.
         */
        boolean doCommit();

        /**
         * Called only by getDetailsList, with the exception that stopped the difference check.
         */
        void setError(Exception e);
    }
}
