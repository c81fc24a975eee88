/*
 * Walks every instance property of one BEQU or BDRV equipment node and writes a text report of
 * where each property sits in its device's parameter, status and O-space data, along with the
 * bytes found there. reportAccess resets all per-run state, opens a connection and hands itself to
 * GcpWalker, which calls gcpNodeCallback once per property node. The callback uploads each backing
 * file the first time it is needed, tracks running offsets and choice state in fields, and appends
 * formatted lines to lists that reportAccess prints at the end. GcpDebug is the static entry point
 * that wraps this with an output file. Because the walk state lives in instance fields, one
 * instance handles one report at a time.
 */
package com.callazo.green.core.gcp;

import com.callazo.green.comm.TuningParameter;
import com.callazo.green.comm.bacnet.service.BACnetFileContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreNode;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MpxGcpDebugger implements GcpWalker.NodeCallback
{
    private static final CJTrace trace = new CJTrace(MpxGcpDebugger.class);

    private CJService           service;
    private TuningParameter     waitTime;
    private CoreNode            cpd;
    /**
     * Formatted report lines, one list per access type: pars, stat and ospc hold "offset path <hex
     * bytes>" strings, and invalid holds nodes whose access method is "?".
     */
    private ArrayList           pars;
    private ArrayList           stat;
    private ArrayList           ospc;
    private ArrayList           other;
    private ArrayList           mbs;
    private ArrayList           invalid;
    /**
     * Offset strings of the most recent par, stat and ospc node, copied into each top-level
     * block's mbs line; each stays "n/a" until a node of that type is seen.
     */
    private String              lastParsOffsetStr;
    private String              lastStatOffsetStr;
    private String              lastOspcOffsetStr;
    /**
     * Length of the equipment's full path; stripping it plus one separator character turns a
     * node's full path into a path relative to the equipment.
     */
    private int                 initialPathLength;
    private PrintWriter         writer;
    /**
     * Contents of the uploaded par, stat and ospc files; null until read, and null again when the
     * upload failed.
     */
    private byte[]              parData;
    private byte[]              statData;
    private byte[]              ospcData;
    /**
     * Set after the first upload attempt, so a failed read is not repeated for later nodes of the
     * same type.
     */
    private boolean             parFileTried;
    private boolean             statFileTried;
    private boolean             ospcFileTried;
    /**
     * Running offsets used when a node's access offset is 0; each par or stat node moves its
     * offset past its size, skip and pad.
     */
    private int                 lastParOffset;
    private int                 lastStatOffset;
    /**
     * Choice tracking: determineTrueSize sets inChoice for node types 501 and 507, choiceName
     * holds that node's reference name, and choiceOffset is the extra offset accumulated inside
     * the choice on top of lastParOffset.
     */
    private boolean             inChoice  = false;
    private int                 choiceOffset = 0;
    private String              choiceName   = "";
    private int                 currentKey   = 0;

    /**
     * Reports the access of all the module blocks belonging to a BEQU or BDRV device.
     * @param equipment The BDRV or BEQU.
     * @param output The output stream
     */
    public synchronized void reportAccess(CoreNode equipment, PrintWriter output)
    throws CJException
    {
        // 207 = BEQU, 253 = BDRV
        if (equipment.getNodeType() != 207 && equipment.getNodeType() != 253)
        {
            throw new CJException("Cannot only report access for BEQU or BDRV");
        }

        // The session is used only to obtain the client service and the DOSYNC wait time that
        // readFile needs for its uploads.
        ConnectionSession cs = ConnectionManager.connectTo(equipment);

        service          = cs.getConnection().getClientService();
        waitTime         = cs.getConnection().getTuningParameter(TuningParameter.DOSYNC);
        // Every per-run field is reset here, so a second report on the same instance starts with
        // empty lists, unread files and zero offsets; synchronized keeps two reports from sharing
        // this state at once.
        pars             = new ArrayList();
        stat             = new ArrayList();
        ospc             = new ArrayList();
        other            = new ArrayList();
        mbs              = new ArrayList();
        invalid          = new ArrayList();
        lastParsOffsetStr = "n/a";
        lastStatOffsetStr = "n/a";
        lastOspcOffsetStr = "n/a";
        initialPathLength = 0;
        writer            = output;
        parData           = null;
        statData          = null;
        ospcData          = null;
        parFileTried      = false;
        statFileTried     = false;
        ospcFileTried     = false;
        lastParOffset     = 0;
        lastStatOffset    = 0;

        // cpd is the definition of the equipment's definition; gcpNodeCallback looks up module
        // block exec names under its "blocks" child.
        try
        {
            // initialize with the definition of the equipment's definition
            cpd = equipment.getCoreNodeAttribute(CoreNode.DEFINITION).
                    getCoreNodeAttribute(CoreNode.DEFINITION);
            initialPathLength = equipment.getFullPath().length();
            // The walk runs synchronously, so all list building in gcpNodeCallback is finished
            // before the lists are printed below.
            GcpWalker.walkInstanceProperties(equipment, this);
            // Lists are printed in the order parameters, status, O-space, invalid, each under its
            // title line.
            printList(writer,"Parameters:",pars);
            printList(writer,"Status:",stat);
            printList(writer,"O Space:",ospc);
            printList(writer,"Invalid:",invalid);
        }
        catch(Exception e)
        {
            // Any failure, including one inside the walk, is rethrown as a CJException carrying
            // only the original message.
            throw new CJException("reportAccess() failed: " + e.getMessage());
        }
    }

    /**
     * Walk all the instance property access strings and dump out the information.
     * @param node The node object returned by the GCP traversal
     */
    public void gcpNodeCallback(CoreNode node)
    {

        // Any exception while handling a node is swallowed, so a node that fails part-way adds
        // nothing after the failing step and the walk moves on.
        try
        {
            AccessSpecifier access = node.getAccess();
            String          accessType = access.getType();
            // Example: equipment path "/a/b" (length 4) and node path "/a/b/blk/p" give "blk/p".
            String          relativePath = node.getFullPath().substring(initialPathLength+1);
            String          dataString = "";

            if (accessType.equals("par"))    // Parameter
            {
                // Read the PAR data from file if this is the first time around
                if (!parFileTried && parData == null)
                {
                    parData = readFile(access.getDevice(),access.getObject());
                    parFileTried = true;
                }
                // An access offset of 0 means the property follows the previous one, so the
                // running offset is used; an explicit offset replaces it.
                int currentOffset = access.getOffset() == 0 ? lastParOffset : access.getOffset();
                // Inside a choice, a node whose full path no longer contains choiceName ends the
                // choice: the running offset restarts from this node's offset and the choice
                // counters are cleared.
                if (inChoice)
                {
                    String name = node.getFullPath();
                    if (name.indexOf(choiceName) == -1)
                    {
                        inChoice = false;
                        lastParOffset = currentOffset;
                        choiceOffset = 0;
                        currentKey = 0;
                    }
                    else
                    {
                        // A node with a KEY attribute different from currentKey restarts
                        // choiceOffset at zero, placing it back at the choice's base offset.
                        if (node.hasAttribute(CoreNode.KEY))
                        {
                            int key = node.getIntAttribute(CoreNode.KEY,0);
                            if (key != currentKey)
                                choiceOffset = 0;
                        }
                        // Members of a choice are placed at the running offset plus whatever
                        // earlier members of the choice have used.
                        currentOffset = currentOffset + choiceOffset;
                    }
                }
                String offsetString = makeOffsetString(currentOffset);
                // The size is determined before the offset is advanced because determineTrueSize
                // can also switch inChoice on, which decides which counter moves below.
                int size = determineTrueSize(node,access);
                // Bytes are dumped only when the whole range lies inside the file; otherwise, or
                // when no file was read, the line shows empty angle brackets.
                if (parData != null && parData.length >= currentOffset + size)
                {
                    for(int i=0;i<size;i++)
                    {
                        dataString = dataString + toHex(parData[i+currentOffset],2) + " ";
                    }
                }
                // Example with skip and pad of 0: with lastParOffset at 100, a type 501 node
                // reports at 100, turns inChoice on and sets choiceOffset to 2; the next member,
                // of size 4, reports at 102 and leaves choiceOffset at 6 while lastParOffset stays
                // at 100.
                if (inChoice)
                    choiceOffset += size + access.getSkip() + access.getPad();
                else
                    lastParOffset = currentOffset + size + access.getSkip() + access.getPad();

                lastParsOffsetStr = offsetString;
                pars.add(offsetString + " " + relativePath + " <" + dataString + ">");
            }
            else if (accessType.equals("stat"))   // Status
            {
                // Read the STAT data from file if this is the first time around
                if (!statFileTried && statData == null)
                {
                    statData = readFile(access.getDevice(),access.getObject());
                    statFileTried = true;
                }
                // Status offsets follow the same zero-means-continue rule as parameters but take
                // no part in choices.
                int currentOffset = access.getOffset() == 0 ? lastStatOffset : access.getOffset();
                String offsetString = makeOffsetString(currentOffset);
                int size = determineTrueSize(node,access);
                if (statData != null && statData.length >= currentOffset + size)
                {
                    for(int i=0;i<size;i++)
                    {
                        dataString = dataString + toHex(statData[i+currentOffset],2) + " ";
                    }
                }
                lastStatOffset = currentOffset + size + access.getSkip() + access.getPad();
                lastStatOffsetStr = offsetString;
                stat.add(offsetString + " " + relativePath + " <" + dataString + ">");
            }
            else if (accessType.equals("ospc"))     // O-space
            {
                // Read the OSPC data from file if this is the first time around
                if (!ospcFileTried && ospcData == null)
                {
                    ospcData = readFile(access.getDevice(),access.getObject());
                    ospcFileTried = true;
                }
                // O-space entries use their explicit access offset and size directly; no running
                // offset is kept for them.
                String offsetString = makeOffsetString(access.getOffset());
                if (ospcData != null)
                {
                    for(int i=0;i< access.getSize();i++)
                    {
                        dataString = dataString + toHex(ospcData[i+access.getOffset()],2) + " ";
                    }
                }
                lastOspcOffsetStr = offsetString;
                ospc.add(offsetString + " " + relativePath + " <" + dataString + ">");
            }
            else if (accessType.equals("prop")||accessType.equals("obj"))
            {
                other.add(relativePath + " -- " + node.getAccessString());
            }

            // Independently of type, a node whose access method is "?" is also listed as invalid
            // with its full access specifier.
            if (access.getMethod().equals("?"))
            {
                invalid.add( relativePath + " -- " + access.toString());
            }
            // Only search for non-nested module blocks
            if (relativePath.indexOf('/') == -1)
            {
                // Look up the exec name of the block in the definition
                String mbName = "none";
                // Only top-level nodes (no '/' in the relative path) are treated as module blocks;
                // if the definition lookup fails at any step, the exec name stays "none".
                try
                {
                    mbName = cpd.getChild("blocks").getChild(relativePath).
                                   getCoreNodeAttribute(CoreNode.DEFINITION).getChild("exec").getValueString();
                }
                catch(Exception e)
                {
                    // do nothing
                }
                // The line starts with the most recent offsets of each type seen so far in the
                // walk.
                mbs.add(lastParsOffsetStr + lastStatOffsetStr + lastOspcOffsetStr + relativePath + " (" + mbName + ") ");
            }
        }
        catch(Exception e)
        {
            // do nothing
        }
    }

    /**
     * Determines if the node is one of the special nodes and the size from the node object.
     * @param node The instance property node
     * @param access The access specifier of the node
     * @return The size
     */
    private int determineTrueSize(CoreNode node, AccessSpecifier access)
    {
        // Special node types override the access size: 501 and 507 also start choice tracking
        // under their reference name, with sizes 2 and 0, while 502 and 503 are fixed at 10 and 14
        // bytes; other types keep the access size.
        int size = access.getSize();

        switch (node.getNodeType())
        {
            case 501:
                inChoice = true;
                choiceName = node.getReferenceName();
                size = 2;
                break;
            case 502:
                size = 10;
                break;
            case 503:
                size = 14;
                break;
            case 507:
                inChoice = true;
                choiceName = node.getReferenceName();
                size = 0;
                break;
        }
        return size;
    }

    /**
     * Pad blanks onto the string to get it to 5 characters.
     * @param offset
     * @return The offset string
     */
    private String makeOffsetString(int offset)
    {
        // Right-aligns the number in five columns and adds a trailing space, so 42 becomes three
        // spaces, "42" and a space; a value longer than five characters makes substring throw.
        String offsetString = "" + offset;
        offsetString = "     ".substring(offsetString.length()) + offsetString + " ";
        return offsetString;
    }

    /**
     * Perform a GCP file read on the device and return a byte array with the value.
     * @param dev The platform
     * @param object The file name
     * @return The data bytes
     */
    private byte[] readFile(String dev, String object)
    {
        try
        {
            // The file is fetched with one synchronous upload-file service request that waits up
            // to the DOSYNC tuning parameter; the container's buffer then holds the file bytes.
            BACnetFileContainer container = new BACnetFileContainer(dev,object,0,-1);
            BACnetServiceRequest serviceRequest = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_FILE_VALUE,CJServiceRequest.PRIORITY_NORMAL,container,null);
            service.doSyncServiceRequest(serviceRequest,waitTime);
            return container.getBuffer().getData();
        }
        catch(CJException e)
        {
            if (trace.general)
                trace.error("Couldn't read file: " + dev + " : " + object,e);
            // A CJException is logged when general tracing is on and reported as null, which
            // callers treat as no data.
            return null;
        }
    }

    /**
     * Every element must be a String, since each one is cast before printing.
     */
    private void printList(PrintWriter writer, String title, List list)
    {
        writer.println(title);
        Iterator iter = list.iterator();
        while(iter.hasNext())
        {
            writer.println((String)iter.next());
        }
    }

    /**
     * Perform a GCP debug walk of the MPX object.
     * @param node   MPX node (device of type BEQU or BDRV)
     * @param fileName  Optional output file name.
     */
    public static void GcpDebug(CoreNode node, String fileName)
    {
        MpxGcpDebugger debug = new MpxGcpDebugger();

        OutputStream  fout   = null;
        PrintWriter   writer = null;
        try
        {
            // An empty name writes to debug.out in the working directory; a null name throws and
            // ends up in the catch below.
            if (fileName.equals(""))
                // Writing to the default file
                fout = new FileOutputStream("debug.out");
            else // Writing to the given filename
                fout = new FileOutputStream(fileName);
            writer = new PrintWriter(fout);
            debug.reportAccess(node,writer);
        }
        catch(Exception e)
        {
            // Failures are only logged here and not rethrown, so callers get no indication beyond
            // the trace.
            if (trace.general)
                trace.error("Exception in MpxGcpDebugger",e);
        }
        finally
        {
            try
            {
                // Closing the PrintWriter also closes the underlying stream, so fout is closed
                // directly only when the writer was never created.
                if (writer != null)
                    writer.close();
                else
                    if (fout != null)
                        fout.close();
            }
            catch (IOException ex)
            {
                if (trace.general)
                    trace.error("Could not close file",ex);
            }
        }
    }

    private String toHex(int value, int digits)
    {
        // Setting the upper 32 bits guarantees a 16-digit hex string, so the last digits can be
        // taken by position; a byte argument is sign-extended first, so 10 gives
        // "ffffffff0000000a" and then "0a", and -1 gives "ff".
        return Long.toHexString(0xFFFFFFFF00000000L | (long) value).substring(16 - digits);
    }
}
