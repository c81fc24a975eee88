/*
 * Specializes the generic download flow for BACnet devices by hooking into preparation, BBMD table
 * download and completion. Preparation runs the base steps, then, on an Rnet connection, refuses
 * to go on when the host is unconfigured and other tasks are queued. Completion clears the Rnet
 * destination first, then, for a router's driver node, clears dynamic bindings and pauses before
 * handing control back to the base class. Behaviour branches on the concrete type of the inherited
 * connection, so the same processor serves both IP and Rnet links.
 */
package com.callazo.green.core.download;

import com.callazo.green.comm.bacnet.protocol.RnetHost;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.comm.BBMDSetup;
import com.callazo.green.core.comm.RnetUtility;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.comm.connection.BACnetIPConnection;
import com.callazo.green.core.comm.connection.BACnetRnetConnection;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNodeConstants;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.main.Core;

import java.util.List;
import java.util.Map;

public class BACnetDownloadProcessor extends GenericDownloadProcessor
{
    private static final CJTrace trace = new CJTrace(BACnetDownloadProcessor.class);

    public BACnetDownloadProcessor(CJService downloadService, CoreDataSession session, List nodesToDownload, Map specialValues)
    {
        super(downloadService, session, nodesToDownload, specialValues);
    }

    /**
     * Returns quietly, without the completion status, when the node lacks AUTO_IP_CONFIG or has it
     * set false; only a node in the checked category with the flag set gets its BBMD table sent.
     */
    protected void downloadBBMDs(CoreNode node, Results.NodeResults nr) throws CJException
    {
        downloadService.setStatus("Downloading BBMD table to \"" + nr.getDisplayPath() + "\"");

        // 4352: BACNET_HW_DEVICE category
        if (!node.isInCategory(4352))
            throw new DownloadIllegalOperationException("Can not download BBMD tables to node that is not in " +
                    "category BACNET_HW_DEVICE. Node=" + node);

        if (!node.hasAttribute(CoreNodeConstants.AUTO_IP_CONFIG))
            return;

        if (!node.getBooleanAttribute(CoreNodeConstants.AUTO_IP_CONFIG, false))
            return;

        // The cast to CoreHWDevice relies on the category check above.
        BBMDSetup.downloadBBMDtoRouter(connection.getClientService(), (CoreHWDevice) node);

        // Registration happens only after the table has been written, and only on an IP
        // connection; other connection types skip it.
        if (connection instanceof BACnetIPConnection)
            ((BACnetIPConnection) connection).registerFDAfterDownload(node);

        downloadService.setStatus("Download BBMD table complete for \"" + nr.getDisplayPath() + "\"");
    }


    void prepareForDownload(CoreNode node, boolean doMemory) throws CJException
    {

        // Base preparation runs first; the Rnet host check is added on top of it.
        super.prepareForDownload(node, doMemory);

        if (connection instanceof BACnetRnetConnection)
        {
            CoreNode device = node.findMyDevice();
            RnetHost host = RnetUtility.rnetHost(device);
            // An unconfigured host is accepted only when it is the single task in this run; with
            // three tasks queued, for example, the download stops with RNET_HOST_UNCONFIGURED
            // before rnetHere is called.
            if (host.isUnconfigured())
            {
                if (results.getTasksOnList() > 1)
                    throw new CJException(ErrorNumber.RNET_HOST_UNCONFIGURED,
                            "You must download ONLY the host device when it is unconfigured.");

                RnetUtility.rnetHere(device, false);

                if (trace.general)
                    trace.info("Rnet here performed for device " + device);
            }

        }
    }

    void finishDownload(CoreNode node)
    {
        // The checked failures of each extra step are caught and only traced or logged, so they do
        // not prevent super.finishDownload from running at the end.
        if (connection instanceof BACnetRnetConnection)
        {
            try
            {
                RnetUtility.rnetClear(connection);
            }
            catch (CJException e)
            {
                if (trace.on)
                    trace.error("Could not clear the destination for Rnet connection. ", e);
            }
        }

        if (trace.detail)
            trace.info("Finishing download -- Checking if BDRV of BHWRD or BHWR: " + node);

        if (isBACnetDriverOfRouter(node))
        {
            if (trace.detail)
                trace.info("Driver of Router found.  Doing extra work.");

            try
            {
                StaticBindingUtility.clearDynamicBindings(connection.getClientService());
            }
            catch (CJException e)
            {
                CJProduct.logFault("Could not clear dynamic bindings. ", e);
            }

            try
            {
                // The pause length comes from the download.router.delay property, 3000 ms when
                // unset; an interrupted sleep just ends the pause early.
                int timedelay = Core.getIntProperty("download.router.delay", 3000);
                if (trace.on)
                    trace.info("Delay for " + timedelay + " milli-seconds after download of " + node + ".");
                Thread.sleep(timedelay);
            }
            catch (InterruptedException e)
            {
                // no reason for concern
            }
        }

        super.finishDownload(node);
    }

    /**
     * Return true if the node set is the driver of a router.
     *
     * @param node device node
     * @return true if the node set is the driver of a router
     */
    private boolean isBACnetDriverOfRouter(CoreNode node)
    {
        try
        {
            // The && short-circuits, so the device lookup runs only for type 253 nodes; a type 253
            // node whose device is type 237 gives true, one whose device is any other type gives
            // false.
            return node.getNodeType() == 253 && isBACnetRouter(node.findMyDevice());
        }
        catch (CoreNotFoundException e)
        {
            // A missing device is logged as a fault and treated as not a router driver, so
            // finishDownload skips the extra router work.
            if (trace.on)
                trace.error("Node " + node + " doesn't have a device. ");
            CJProduct.logFault("Could not find device for node " + node, e);
        }
        return false;
    }

    /**
     * Accepts exactly two device node types, 233 and 237.
     */
    private boolean isBACnetRouter(CoreNode node)
    {
        return (node.getNodeType() == 233) ||
                (node.getNodeType() == 237);
    }

}
