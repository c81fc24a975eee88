package com.callazo.green.core.field;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreDatabaseException;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.download.DeviceEquipmentStatusList;
import com.callazo.green.core.download.DownloadIllegalOperationException;
import com.callazo.green.core.download.DownloadServiceUtility;

/**
 * This class is used to perform the actions necessary for "marking" a node for a download.
 * <p>
 * Use {@link #markAndAddToDownload(CoreNode,int)} to mark a node based on the download type.
 * <p>
 * To clear a parameter or version mismatch on a node use;<p>
 *  {@link #clearUVFlag(CoreNode)} <p>
 * 
 */
class FieldUtility
{

    // static members __________________________________________________________________

    /**
     * The trace object to use
     */
    private final static CJTrace trace = new CJTrace(FieldUtility.class);

    // constructors ____________________________________________________________________
    private FieldUtility ()
    {

    }

    // methods _________________________________________________________________________

    /**
     * Marks the equipment node of this node for the requested kind of download, parameter
     * upload or version mismatch.
     * <p>
     * This also adds a comment to the audit log.
     * 
     * @param node the CoreNode to mark for download.
     * @param downloadFlag the kind of mark to set.
     */
    static void markAndAddToDownload (final CoreNode node, int downloadFlag)
    {
        CoreDataSession mySession = null;
        String msg = null;

        try
        {
            // Work is done in a session of our own so the marks and audit comment commit together;
            // the finally block closes it on every path, including the early return.
            mySession = CoreDataSession.open (5);

            // The caller's node may belong to another session, so it is re-resolved here before
            // the equipment is looked up and changed.
            CoreNode myNode = mySession.getCorrespondingCoreNode (node);
            CoreEquipmentNode equipment = (CoreEquipmentNode)myNode.findMyEquipment ();

            boolean memory = false;
            boolean paramDownload = false;
            boolean schedule = false;
            boolean paramUpload = false;
            boolean version = false;

            // Only the single values 1, 2, 4, 16 and 32 are accepted; a combined value such as 3
            // falls to the default and throws, so one call sets exactly one kind of mark.
            switch (downloadFlag)
            {
                case 1:
                    schedule = true;
                    msg = "Marked node for schedule download.";
                    break;

                case 2:
                    paramDownload = true;
                    msg = "Marked node for parameter download.";
                    break;

                case 4:
                    memory = true;
                    msg = "Marked node for memory download.";
                    break;

                case 16:
                    paramUpload = true;
                    msg = "Parameter mismatch in \"" + node.getFullPath() + "\", " + " marked for parameter upload.";
                    break;

                case 32:
                    version = true;
                    msg = "Version mismatch in \"" + node.getFullPath() + "\", " + " marked for version mismatch.";
                    break;

                default:
                    throw new CJRuntimeException ("The requested download mark is not supported.");
            } // end of switch

            // check to see if this node is marked already
            if (downloadFlag >= 16)
            {
                // The flags 16 and 32 are mismatch marks. A pending memory (4) or parameter (2)
                // download takes precedence, so no mismatch mark is added on top of it.
                CoreNode refNode = DownloadServiceUtility.getTaskNode (equipment, false);
                if (refNode != null)
                {
                    if (DownloadServiceUtility.hasTaskFlag (refNode, 4) ||
                        DownloadServiceUtility.hasTaskFlag (refNode, 2))
                    {
                        if (trace.general)
                            trace.error ("Not marking node since it is already marked for download.");
                        // this node is already marked
                        return;
                    }

                    // An existing mismatch mark is cleared before the new one is set, so a node
                    // never holds both mismatch marks.
                    clearUVFlag (equipment);
                } // end of if this node was already marked
            } // end of if the downloadTask is a version mark

            // mark the node.
            equipment.markForDownload (memory, paramDownload, schedule, false, paramUpload, version);

            // The audit comment and commit happen only when the mark changed something, so marking
            // an already marked node leaves no log entry.
            if (mySession.hasModifiedNode ())
            {
                AuditLog.logComment (null, equipment, msg, "");
                mySession.commit ();
            } // end of if something changed
        } // end of try
        catch (DownloadIllegalOperationException e)
        {
            // An illegal download operation is only traced; nothing is committed and the session
            // is closed by the finally block.
            msg = "Exception caught while marking node:  " + e;
            if (trace.general)
                trace.error (msg, e);
        } // end of try/catch
        catch (CoreDatabaseException e)
        {
            msg = "Error in markAndAddToDownload(): ";
            if (trace.general)
                trace.error (msg, e);
            // The session is never null here, since a database error can only come after open has
            // returned.
            mySession.logError (ErrorNumber.DATABASE_OPERATION_FAILED, msg + e);
        } // end of if an error occurred
        finally
        {
            if (mySession != null)
                mySession.close ();
        } // end of try/catch/finally
    }


    /**
     * Clears the version or parameter mismatch mark of the supplied node.
     * <p/>
     * After clearing the mark the node is removed from the device status list.
     *
     * @param node the CoreNode to clear the version mark for.
     */
    static void clearUVFlag (final CoreNode node)
    {
        // Every failure is caught and traced, so callers such as markAndAddToDownload continue
        // even if the mark could not be cleared.
        CoreNode refNode = null;
        boolean wasAuditEnabled = true;
        try
        {
            // get the task node which has the download information
            refNode = DownloadServiceUtility.getTaskNode (node, false);
            if (refNode != null)
            {
                // skip the audit logging since we don't want to log the fact we are removing
                // the download task.
                wasAuditEnabled = refNode.getSession ().isAuditEnabled ();
                refNode.getSession ().setAuditEnabled (false);

                // clear either the version or parameter mismatch bits. If neither are
                // set, then do nothing.
                String task = refNode.getAttribute (CoreNode.TASK);

                // Flag 16 is checked first, so if both mismatch bits are set only the parameter
                // mismatch is cleared by this call.
                if (DownloadServiceUtility.hasTaskFlag (task, 16))
                    DownloadServiceUtility.clearTaskFlags (refNode, false, false, false, false, true, false);
                else if (DownloadServiceUtility.hasTaskFlag (task, 32))
                    DownloadServiceUtility.clearTaskFlags (refNode, false, false, false, false, false, true);
                else
                {
                    if (trace.general)
                        trace.info ("Node does not have a UV mark.");
                    // Returning here skips the commit and leaves the node in the device status
                    // list.
                    return;
                }

                refNode.getSession ().commit ();
                // The node leaves the status list only after the cleared flag is committed.
                DeviceEquipmentStatusList.remove (node.getDbidObject ());
            }
            // end of if this node was already marked
        } // end of try
        catch (Exception e)
        {
            final String message = "Exception caught while clearing version mark: " + e.getMessage ();
            if (trace.general)
                trace.error (message);
        } // end of try/catch
        finally
        {
            if (refNode != null)
                refNode.getSession ().setAuditEnabled (wasAuditEnabled);
        } // end of try/catch/finally
    }
}
