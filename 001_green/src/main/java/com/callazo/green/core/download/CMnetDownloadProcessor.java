/*
 * Performs CMnet downloads through Exec6DeviceUtilities, choosing what to send by the node's
 * category. A memory download sends memory, then parameters, then a memory-end marker, in that
 * order. Parameter download dispatches to a whole-device path, a single-equipment path or a
 * driver-only path; the whole-device path sends the driver and every equipment's parameters
 * without individual end markers and closes with one end for the device. Each public step builds a
 * fresh utility object on the inherited connection.
 */
package com.callazo.green.core.download;

import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.gcp.Exec6DeviceUtilities;
import com.callazo.green.core.gcp.Exec6Exception;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CMnetDownloadProcessor extends GenericDownloadProcessor
{
    private static final CJTrace trace = new CJTrace(CMnetDownloadProcessor.class);

    public CMnetDownloadProcessor(CJService downloadService, CoreDataSession session, List nodesToDownload, Map specialValues)
    {
        super(downloadService, session, nodesToDownload, specialValues);
    }

    protected void downloadMemory(CoreNode node, Results.NodeResults nr) throws CJException
    {
        Exec6DeviceUtilities util = new Exec6DeviceUtilities(connection);

        downloadService.setStatus("Downloading Memory to \"" + nr.getDisplayPath() + "\"");
        util.downloadMemory(node);
        downloadService.setStatus("Download Memory complete to \"" + nr.getDisplayPath() + "\"");

        // Parameters must follow memory and precede downloadMemoryEnd; an exception from either
        // step leaves the memory end unsent.
        downloadParameters(node, nr);

	    util.downloadMemoryEnd(node);
    }

    protected void downloadParameters(CoreNode node, Results.NodeResults nr) throws CJException
    {
        Exec6DeviceUtilities util = new Exec6DeviceUtilities(connection);
        downloadService.setStatus("Downloading Parameters to \"" + nr.getDisplayPath() + "\"");

        // Categories are tested in this order, so a node in both 4096 and 8192 takes the
        // whole-device path; a node in none of the three is refused with
        // DownloadIllegalOperationException.
        if (node.isInCategory(4096))
            downloadAll(util, node, nr);
        else if (node.isInCategory(8192))
            downloadThisEquipment(util, node, true, nr);
        else if (node.isInCategory(1048576))
            downloadDriver(util, node, true, nr);
        else
            throw new DownloadIllegalOperationException("Can't download to \"" + nr.getDisplayPath() + "\" of type " + node.getNodeType());
    }

    /**
     * sendEnd controls whether this equipment's own end marker is sent; downloadAll passes false
     * so one end marker covers the whole device.
     */
    private void downloadThisEquipment(Exec6DeviceUtilities util, CoreNode equNode, boolean sendEnd, Results.NodeResults nr) throws CJException
    {
        try
        {
            downloadService.setStatus("Downloading Parameters for \"" + nr.getDisplayPath() + "\"");
            util.downloadParameters(equNode);
            downloadService.setStatus("Downloading Parameters complete for \"" + nr.getDisplayPath() + "\"");

            if (sendEnd)
                util.downloadEnd(equNode);
        }
        catch(Exec6Exception e1)
        {
            // The Exec6Exception handler comes first so its own error number is logged; any other
            // CJException is logged as DOWNLOAD_FAILED. Both handlers add the message to the
            // exception and rethrow it.
            final String msg = "Exec6 parameter download failed for \""  + nr.getDisplayPath() + "\"";
            if (trace.general)
                trace.error(msg, e1);
            equNode.getSession().logError(e1.getErrorNumber(), msg + ", exception: " + e1.getMessage());
            e1.addInfo(msg);
            throw e1;
        }
        catch (CJException e)
        {
            final String msg = "Exec6 parameter download failed for \""  + nr.getDisplayPath() + "\"";
            if (trace.general)
                trace.error(msg, e);
            equNode.getSession().logError(ErrorNumber.DOWNLOAD_FAILED, msg + ", exception: " + e.getMessage());
            e.addInfo(msg);
            throw e;
        }
    }

    private void downloadDriver(Exec6DeviceUtilities util, CoreNode node, boolean sendEnd, Results.NodeResults nr) throws CJException
    {
        // Driver parameters and the end marker go to the node's device, not to the node itself.
        CoreNode device = node.findMyDevice();
        downloadService.setStatus("Download Driver Parameters for \"" + nr.getDisplayPath() + "\"");
        util.downloadDriverParameters(device);
        downloadService.setStatus("Download Driver Parameters complete. ");

        if (sendEnd)
            util.downloadEnd(device);
    }

    private void downloadAll(Exec6DeviceUtilities util, CoreNode node, Results.NodeResults nr) throws CJException
    {
        downloadDriver(util, node, false, nr);
        // The cast requires a node in the whole-device category to be a CoreHWDevice.
        List<CoreNode> equNodes = ((CoreHWDevice) node).getEquipment(false);
        for (Iterator equIter = equNodes.iterator(); equIter.hasNext(); )
        {
            CoreNode equNode = (CoreNode) equIter.next();
            // Each equipment gets its own NodeResults entry built with this run's request flags.
            Results.NodeResults myNr = results.createNodeResults(equNode, this.results.requestFlags);

            com.callazo.green.core.data.CoreDataSession session = null;
            try {
                // Each equipment is re-read through a new session on the same user session, closed
                // in finally even when the download throws; a failure ends the loop and the device
                // end marker is not sent.
                session = CoreDataSession.open(equNode.getSession().getUserSession());
                CoreNode myequip = session.getCorrespondingCoreNode(equNode);
                downloadThisEquipment(util, myequip, false, myNr);
            }
            finally {
                if (session != null)
                    session.close();
            }
        }

        util.downloadEnd(node);
        equNodes.clear();
        equNodes = null;
    }

}
