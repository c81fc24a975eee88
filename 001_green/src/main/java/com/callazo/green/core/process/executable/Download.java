/*
 * Implements the console "download" command. builtinMain reads the first argument and takes one of
 * two paths. The basic path starts a download of the device, equipment or driver at or above the
 * current node. The developer path dispatches to subcommands that download memory, parameters or
 * firmware, manage the task and failure lists, or start queued downloads. Subcommands that change
 * stored data open their own CoreDataSession from the current user's session, commit where needed,
 * and close it in finally. Any exception reaching the outer handler is traced and printed, and the
 * command still returns 0.
 */
package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceException;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.data.AuditLog;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.PrivilegeSet;
import com.callazo.green.core.download.DownloadIllegalOperationException;
import com.callazo.green.core.download.DownloadService;
import com.callazo.green.core.download.DownloadServiceCallback;
import com.callazo.green.core.download.DownloadServiceUtility;
import com.callazo.green.core.gcp.Exec6DeviceUtilities;
import com.callazo.green.core.gcp.MpxDeviceUtilities;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.process.CoreBuiltinBase;
import com.callazo.green.core.process.CoreProcInfo;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * The Download class exposes the functions available by the Download services.
 *
 * This downloads, from whatever level the command is done, the appropriate device.
 */
public class Download
extends CoreBuiltinBase
{
    /**
     * Used only in the catch blocks, and only writes when its general flag is set.
     */
    private static final CJTrace trace = new CJTrace(Download.class);

    /**
     * Shared descriptor returned by getProcInfo and filled once by the static block below.
     */
    public static final CoreProcInfo info = new CoreProcInfo();

    static
    {
        info.userType = CoreProcInfo.USERTYPE_NORMAL;
        info.helpType = CoreProcInfo.HELPTYPE_UNCOMMON;
        info.userPriv = PrivilegeSet.FUNC_DOWNLOAD_DEVICE;
        info.description = "Download utilities";
        // Built for the normal user type, so the registered usage holds only the single basic
        // line; the developer lines appear only when getDownloadHelp is given USERTYPE_DEVELOPER.
        info.usage = getDownloadHelp(CoreProcInfo.USERTYPE_NORMAL);
    }

    public static final CoreProcInfo getProcInfo()
    {
        return info;
    }

    /**
     * Every user type gets the first usage line, and only USERTYPE_DEVELOPER also gets the
     * subcommand list; each line ends with CRLF.
     */
    static String getDownloadHelp(CoreProcInfo.UserType type)
    {
        StringBuffer buf = new StringBuffer();
        buf.append
            ("download [<m|p|s>] ........................... marks and downloads current node\r\n");
        if (type== CoreProcInfo.USERTYPE_DEVELOPER)
        {
            buf.append
                ("download <enum|clear> ...............show nodes marked for download or clear it\r\n"+
                 "download mark [<m|p|u|v|s|b> [<path>] ] ............... mark nodes for download\r\n" +
                 "download markall [<m|p|u|v|s|b> [<path>] ] ..... recursively marks for download\r\n" +
                 "download go ..............................commence downloading the marked nodes\r\n" +
                 "download mpxboot [<node> <filename>]  ............... download the boot program\r\n" +
                 "download mpxmain [<node> <filename>]  .............. download the main firmware\r\n" +
                 "download setterm [<blockname>]  ........... block name to terminate RP sequence\r\n" +
                 "download failure <clear|enum> .............. show the failures list or clear it\r\n" +
                 "download me [<m|p|s|b>] ................................ downloads current node\r\n" +
                 "download allfromhere [m|p|s|b] ..... marks and downloads all from this location\r\n"
                 );
        }
        return buf.toString();
    }

    @Override
    public int builtinMain()
    {
        // Verify argument is one of MPS
        String what = nextStringArg(null);
        // Wraps the whole dispatcher, so anything a subcommand throws ends at the handler at the
        // bottom with a return of 0.
        try
        {
            boolean checkDevice = false;
            String flags = "";
            // The basic path runs for no argument, an exact lowercase flag set accepted by
            // matchesSet, or exactly "checkdevice". For example, "MS" fails the case-sensitive
            // match and falls through to the developer branch.
            if (what==null ||
                matchesSet(what) ||
                what.equals("checkdevice"))
            {
                if (what==null)
                {
                    // Null is turned into an empty string so the length test below can run without
                    // a null check.
                    what = "";
                }
                try
                {
                    if (currentNode==null)
                    {
                        // With no current node there is nothing to resolve, so this returns 2
                        // without a message.
                        return 2;
                    }
                    //  If we have a flag
                    if (what.length()!=0)
                    {
                        // Uppercasing here lets the later indexOf('M') and indexOf('S') tests
                        // match lowercase input; for example "ms" becomes "MS".
                        what = what.toUpperCase();

                        if (what.equalsIgnoreCase("CHECKDEVICE"))
                        {
                            // For checkdevice the flags stay empty, and only the checkDevice
                            // argument passed to startDownloadThisNode changes.
                            checkDevice = true;
                        }
                        else
                        {
                            flags = what;
                        }
                    }

                    //  When downloading to a point, it is really the corresponding
                    //  microblock that is used to do the download.  So, we actually
                    //  get the equipment points parent equipment, unless we are on
                    //  the equipment, then we get the current node:
                    CoreNode node = null;
                    try
                    {
                        node = currentNode.findMyEquipment();
                    }
                    catch (CoreNotFoundException cnfe)
                    {
                        // No equipment was found above the current node, so the current node
                        // itself is used.
                        node = currentNode;
                    }
                    //  If the flags include M or S, then we really want the device node
                    if (flags.indexOf('M')>= 0 ||
                        flags.indexOf('S')>= 0)
                    {
                        try
                        {
                            // The search climbs from the node chosen above. For example, "mps"
                            // becomes "MPS", which contains M, so the device is used. If no device
                            // is found, the node stays where it was.
                            node = node.findMyDevice();
                        }
                        catch (CoreNotFoundException cnfe)
                        {
                            //  ignore - might not be a device...
                        }
                    }
                    // Verify their current location is an equipment, device or driver
                    if (!node.isInCategory(4096) &&
                        !node.isInCategory(8192) &&
                        !node.isInCategory(1048576))
                    {
                        //  Error - not valid to download
                        String msg = "Current location is not valid to download from.";
                        stderr.println(msg);
                        msg = "You must be on a device, equipment, or driver page.";
                        stderr.println(msg);
                        // Returning 2 tells the caller the command failed, as the other error
                        // exits here do.
                        return 2;
                    }
                    //  We have a legal node
                    DownloadServiceCallback callback = new DownloadServiceCallback(currentNode.getSession().getUserSession());
                    // Flags may be empty here. The handler below names an unmarked node with no
                    // flag as one cause of DownloadIllegalOperationException.
                    DownloadService.startDownloadThisNode(node, flags, callback, false, checkDevice);
                    stdout.println("Request has been made to download "+node+" using flags "+flags);
                }
                catch (DownloadIllegalOperationException e)
                {
                    // Illegal-operation failures get their own list of likely causes, separate
                    // from other exceptions; both handlers return 2.
                    String msg = "Can not download to " + currentNode;
                    stderr.println(msg);
                    msg = "The reason for this may be:";
                    stderr.println(msg);
                    msg = "1) The node is not marked and you didn't specify a flag.";
                    stderr.println(msg);
                    msg = "2) The node is marked but with higher priority flags than the requested flag.";
                    stderr.println(msg);
                    stderr.println();
                    msg = "Details:";
                    stderr.println(msg);
                    stderr.println();
                    return 2;
                }
                catch (Exception ex)
                {
                    // Any other failure prints only the exception message.
                    String msg = "Can not download to " + currentNode;
                    stderr.println(msg);
                    msg = "Error=" + ex.getMessage();
                    stderr.println(msg);
                    stderr.println();
                    return 2;
                }
                // 0 means the request was accepted, as the message printed just above states.
                return 0;
            }
            // Non-developers get this message, skip the developer block, and reach the final
            // return of 0.
            if (!CoreProduct.isDeveloper(getUser()))
            {
                stderr.println("Can not execute download "+what+".  Command format does not exist.");
            }
            if (CoreProduct.isDeveloper(getUser()))
            {
                if (what==null)
                {
                    stdout.println("download what?");
                    return 2;
                }
                if (what.equals("memory"))
                {
                    // nextNodeArg supplies the target node. The work is then done on that node's
                    // counterpart in a session opened for this command.
                    CoreNode node = nextNodeArg();
                    CoreDataSession session = null;
                    try
                    {
                        // The new session comes from the current node's user session, and the
                        // value 5 is passed through unchanged. getCorrespondingCoreNode maps the
                        // argument into that session.
                        session = CoreDataSession.open(getCurrentNode().getSession().getUserSession(), 5);
                        node = session.getCorrespondingCoreNode(node);
                        stdout.println("Downloading memory.  This could take a while...");
                        // The node's category picks the utility. One category uses
                        // MpxDeviceUtilities after binding the device. The other uses
                        // Exec6DeviceUtilities, followed by an explicit end call. A node in
                        // neither category skips both but still reaches the audit entry below.
                        if (node.isInCategory(256))
                        {
                            MpxDeviceUtilities util = new MpxDeviceUtilities(ConnectionManager.connectTo(node).getConnection());
                            StaticBindingUtility.bindDevice(node);
                            util.downloadMemory(node, null);
                        }
                        else if (node.isInCategory(524288))
                        {
                            Exec6DeviceUtilities util = new Exec6DeviceUtilities(ConnectionManager.connectTo(node).getConnection());
                            util.downloadMemory(node);
                            util.downloadMemoryEnd(node);
                            stdout.println("NOTE: no fbs were downloaded with this command! only memory.");
                        }
                        // The audit entry is recorded against the device above the node. If
                        // findMyDevice throws, finally still closes the session and the outer
                        // handler reports the error.
                        CoreNode device = node.findMyDevice();
                        AuditLog.logComment(getUser().getOperator(), device, "Downloaded memory through console command");
                    }
                    finally
                    {
                        if (session != null)
                        {
                            // Runs on both success and failure, so the session opened above is
                            // never left open by this subcommand.
                            session.close();
                        }
                    }
                    return 0;
                }
                else if (what.equals("mnof"))
                {
                    // Like memory, but always uses MpxDeviceUtilities and
                    // downloadMemoryNoFirmware, with no category check.
                    CoreNode node = nextNodeArg();
                    stdout.println("Downloading memory.  NO FIRMWARE will be downloaded.  This could take a while...");
                    CoreDataSession session = null;
                    try
                    {
                        session = CoreDataSession.open(getCurrentNode().getSession().getUserSession(), 5);
                        node = session.getCorrespondingCoreNode(node);
                        MpxDeviceUtilities util = new MpxDeviceUtilities(ConnectionManager.connectTo(node).getConnection());
                        StaticBindingUtility.bindDevice(node);
                        util.downloadMemoryNoFirmware(node);
                        CoreNode device = node.findMyDevice();
                        AuditLog.logComment(getUser().getOperator(), device, "Downloaded memory (NO FIRMWARE) through console command");
                    }
                    finally
                    {
                        if (session != null)
                        {
                            session.close();
                        }
                    }
                    return 0;
                }
                else if (what.equals("parameters"))
                {
                    // Same category dispatch as memory, but the audit entry is recorded against
                    // the node itself rather than its device.
                    CoreNode node = nextNodeArg();
                    stdout.println("Downloading parameters to "+node);
                    CoreDataSession session = null;
                    try
                    {
                        session = CoreDataSession.open(getCurrentNode().getSession().getUserSession(), 5);
                        node = session.getCorrespondingCoreNode(node);
                        if (node.isInCategory(256))
                        {
                            MpxDeviceUtilities util = new MpxDeviceUtilities(ConnectionManager.connectTo(node).getConnection());
                            StaticBindingUtility.bindDevice(node);
                            util.downloadParameters(node);
                        }
                        else if (node.isInCategory(524288))
                        {
                            Exec6DeviceUtilities util = new Exec6DeviceUtilities(ConnectionManager.connectTo(node).getConnection());
                            util.downloadParameters(node);
                        }
                        AuditLog.logComment(getUser().getOperator(), node, "Downloaded parameters through console command");
                    }
                    finally
                    {
                        if (session != null)
                        {
                            session.close();
                        }
                    }
                    return 0;
                }
                else if (what.equals("setterm"))
                {
                    // Prints a notice only and reports success.
                    stderr.println("Setting terminal microblock has been disabled");
                    return 0;
                }
                else if (what.equals("mpxboot"))
                {
                    // Works on the argument node directly, with no separate session. The filename
                    // is null when omitted, and the audit text names it only when given; for
                    // example "mpxboot N boot.bin" logs "Downloaded boot (file: boot.bin) through
                    // console command".
                    CoreNode node = nextNodeArg();
                    String filename = nextStringArg(null);
                    stdout.println("Downloading boot.  This could take a while...");
                    MpxDeviceUtilities util = new MpxDeviceUtilities(ConnectionManager.connectTo(node).getConnection());
                    util.downloadMpxBoot(node, filename);
                    CoreNode device = node.findMyDevice();
                    AuditLog.logComment(getUser().getOperator(), device, "Downloaded boot"+(filename==null?"":" (file: "+filename+")")+" through console command");
                    return 0;
                }
                else if (what.equals("mpxmain"))
                {
                    // Mirrors mpxboot, calling downloadMpxMain and using "main" in the audit text.
                    CoreNode node = nextNodeArg();
                    String filename = nextStringArg(null);
                    stdout.println("Downloading main.  This could take a while...");
                    MpxDeviceUtilities util = new MpxDeviceUtilities(ConnectionManager.connectTo(node).getConnection());
                    util.downloadMpxMain(node, filename);
                    CoreNode device = node.findMyDevice();
                    AuditLog.logComment(getUser().getOperator(), device, "Downloaded main"+(filename==null?"":" (file: "+filename+")")+" through console command");
                    return 0;
                }
                else if (what.equals("failure"))
                {
                    // The remaining arguments are parsed by doDownloadFailures, which catches its
                    // own exceptions.
                    doDownloadFailures();
                    return 0;
                }
                else if (what.equals("clear"))
                {
                    CoreDataSession session = null;
                    try
                    {
                        session = CoreDataSession.open(getCurrentNode().getSession().getUserSession(), 5);
                        DownloadServiceUtility.clearDownloadTasks(session);
                        // The commit must come before close in finally, or clearing the task list
                        // would not be stored.
                        session.commit();
                        stdout.println("Tasks list has been cleared.");
                        AuditLog.logComment(getUser().getOperator(),null,"Cleared download tasks list through console command");
                    }
                    finally
                    {
                        if (session != null)
                        {
                            session.close();
                        }
                    }
                    return 0;
                }
                else if (what.equals("enum"))
                {
                    String arg = nextStringArg("");
                    // Lists the children of the task base in their stored order, or in
                    // PriorityComparator order when the next argument is "sort".
                    CoreNode parent = DownloadServiceUtility.getTasksBase(currentNode.getSession());
                    List children = parent.getChildren();
                    if (arg.equals("sort"))
                    {
                        Comparator c = new DownloadService.PriorityComparator();
                        // Sorts the list returned by getChildren in place before printing.
                        Collections.sort(children, c);
                        stdout.println("Sorted task list:");
                    }
                    else
                    {
                        stdout.println("Task list:");
                    }
                    for (Iterator iter = children.iterator();
                         iter.hasNext();
                        )
                    {
                        CoreNode child = (CoreNode) iter.next();
                        // Each line shows the task's target, then its task attribute in
                        // parentheses, which defaults to empty.
                        stdout.println("  "+child.getAttribute(CoreNode.TARGET)+" ("+child.getAttribute(CoreNode.TASK,"")+")");
                    }
                    return 0;
                }
                else if (what.equals("markall"))
                {
                    // The flags argument comes before the node argument and is uppercased; for
                    // example "markall mp" marks with "MP".
                    String flags1 = nextStringArg("");
                    flags1 = flags1.toUpperCase();
                    CoreNode node = nextNodeArg();
                    DownloadServiceUtility.markAllFromHere(node, flags1);
                    stdout.println("Done marking devices/equipment for download.");
                    return 0;
                }
                else if (what.equals("allfromhere"))
                {
                    // "MP--S-" is used when no flags are given. Unlike mark and markall, the flags
                    // here are not uppercased.
                    String flags1 = nextStringArg("MP--S-");
                    CoreNode node = nextNodeArg();
                    DownloadService.startDownloadFromHere(null, flags1, node);
                    return 0;
                }
                else if (what.equals("mark"))
                {
                    String flags1 = nextStringArg("");
                    flags1 = flags1.toUpperCase();
                    CoreNode node = nextNodeArg();
                    // Flags are uppercased first, so "mark p" marks with "P".
                    DownloadServiceUtility.markForDownload(node, true, true, flags1);
                    stdout.println("Marked "+node+" for "+flags1);
                    return 0;
                }
                else if (what.equals("move"))
                {
                    CoreNode node = nextNodeArg();
                    // Acts only when the node type equals 3, which the message below calls a REF.
                    // Any other type gets that message and still returns 0.
                    if (node.getNodeType()== 3)
                    {
                        CoreDataSession session = null;
                        try
                        {
                            session = CoreDataSession.open(getCurrentNode().getSession().getUserSession(), 5);
                            CoreNode ref = session.getCorrespondingCoreNode(node);
                            // Moves the session's counterpart of the node, and the commit below
                            // stores the move before the session closes.
                            DownloadServiceUtility.moveTaskToFailures(ref);
                            session.commit();
                            stdout.println("Task moved to failures list.");
                            AuditLog.logComment(getUser().getOperator(), null, "Moved "+ref.getAttribute(CoreNode.TARGET)+" to download failures list through console command");
                        }
                        finally
                        {
                            if (session != null)
                            {
                                session.close();
                            }
                        }
                    }
                    else
                    {
                        stdout.println("Invalid target node (not a REF).");
                    }
                    return 0;
                }
                else if (what.equals("go"))
                {
                    try
                    {
                        // Starts the queued tasks with the fixed flags "MP--SB". Service errors go
                        // to stdout and the command still returns 0.
                        DownloadService.startDownloadTasks(null,"MP--SB", null, null);
                    }
                    catch (CJServiceException e)
                    {
                        stdout.println("Download service error: "+e);
                    }
                    return 0;
                }
                else if (what.equals("me"))
                {
                    // Uses the current node directly, without the equipment or device lookup of
                    // the basic path, and passes no callback.
                    CoreNode node = currentNode;
                    String task = nextStringArg(null);
                    if (task!=null)
                    {
                        task = task.toUpperCase();
                    }
                    // Only the word "true", in any case, sets the option; a missing or different
                    // argument gives false.
                    boolean option = nextStringArg("false").equalsIgnoreCase("true");
                    try
                    {
                        DownloadService.startDownloadThisNode(node, task, null, option, false);
                    }
                    catch (CJServiceException e)
                    {
                        stdout.println("Download service error: "+e);
                    }
                    return 0;
                }
                else
                {
                    // An unknown subcommand prints this message and falls through to return 0.
                    stdout.println("error - don't know how to download "+what);
                }
            }
            return 0;
        }
        catch (Exception e)
        {
            // Tracing is optional, but the failure is always printed to stdout.
            if (trace.general)
            {
                trace.error("Download failed: ", e);
            }
            stdout.println("Download failed: " + e);
            return 0;
        }
    }

    /**
     * Needs an exact, case-sensitive match from the fixed list. For example "sp" returns false,
     * though "ps" is accepted.
     */
    private boolean matchesSet(String what)
    {
        String[] allowedset = new String[] { "mps", "m", "p", "s", "ms", "ps", "" };
        for (int i=0; i<allowedset.length; i++)
        {
            if (what.equals(allowedset[i]))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the next argument, which defaults to "unknown" and is lowercased, so a missing
     * argument reaches the unrecognised branch. Any exception is printed as "Invoke failed"
     * instead of being thrown.
     */
    private void doDownloadFailures()
    {
        try
        {
            String runclass = nextStringArg("unknown");
            runclass = runclass.toLowerCase();
            if (runclass.equals("clear"))
            {
                CoreDataSession session = null;
                try
                {
                    session = CoreDataSession.open(getCurrentNode().getSession().getUserSession(), 5);
                    DownloadServiceUtility.clearFailures(session);
                    // The commit comes before close in finally, so the cleared failure list is
                    // stored.
                    session.commit();
                    stdout.println("Failures list has been cleared.");
                    AuditLog.logComment(getUser().getOperator(), null, "Cleared download failures list through console command");
                }
                finally
                {
                    if (session != null)
                    {
                        session.close();
                    }
                }
            }
            else if (runclass.equals("enum"))
            {
                // Prints each failure in stored order, with the same target and task format as the
                // task list.
                CoreNode failedParent = DownloadServiceUtility.getFailuresBase(currentNode.getSession());
                List children = failedParent.getChildren();
                stdout.println("Failure list:");
                for (Iterator iter = children.iterator();
                     iter.hasNext();
                    )
                {
                    CoreNode child = (CoreNode) iter.next();
                    stdout.println("  "+child.getAttribute(CoreNode.TARGET)+" ("+child.getAttribute(CoreNode.TASK,"")+")");
                }
            }
            else
            {
                stdout.println("error - don't recognize download failures "+runclass);
            }
        }
        catch (Exception e)
        {
            if (trace.general)
            {
                trace.error("Invoke failed.", e);
            }
            stdout.println("Invoke failed: " + e.toString());
        }
    }
}
