package com.callazo.green.core.download;

import com.callazo.green.comm.CommException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJService;
import com.callazo.green.core.comm.StaticBindingUtility;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.gcp.MpxDeviceUtilities;
import com.callazo.green.core.gcp.MpxException;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Download processor for devices handled through MpxDeviceUtilities; memory and parameter
 * downloads go through a new utility built on the current connection.
 */
public class MpxDownloadProcessor extends BACnetDownloadProcessor {
	private static final CJTrace trace = new CJTrace(MpxDownloadProcessor.class);


	 public MpxDownloadProcessor(CJService downloadService, CoreDataSession session,
								 List states, Map managers)
	{
		super(downloadService, session, states, managers);
	}

    /**
     * Helper to prepare for the download of the node.
     * @param node
     * @throws com.callazo.green.common.CJException
     */
	@Override
	void prepareForDownload(CoreNode node, boolean internalDownload) throws CJException
	{
		super.prepareForDownload(node, internalDownload);
		// Static binding runs only for internal downloads of nodes in category 4352, and only
		// after the base preparation has completed.
		if (internalDownload && node.isInCategory(4352))
		{
			StaticBindingUtility.bindDevice(node);
		}
	}

	/**
	 *	Request is to download firmware/flash code to a controller.
	 */
    @Override
    protected void downloadMemory(CoreNode node, Results.NodeResults nr) throws CJException
    {
        MpxDeviceUtilities util = new MpxDeviceUtilities(connection);
        downloadService.setStatus("Downloading Memory to \"" + nr.getDisplayPath() + "\"");

		try
		{
            // Each catch adds the same context text and rethrows the same exception object, so
            // callers still see the original exception type.
            util.downloadMemory(node, nr);
		}
		catch (MpxException x1)
		{
			x1.addInfo("Memory download failed ");
			throw x1;		// re-throw it.   
		}
		catch (CommException x)
		{
			x.addInfo("Memory download failed ");
			throw x;		// re-throw it.   
		}
		catch (CJException x)
		{
			x.addInfo("Memory download failed ");
			throw x;		// re-throw it.   
		}
    }

	/**
	 * This method executes a download request for a node, this is
	 * a controller or a piece of equipment.
	 * @param node
	 * @param nr
	 * @throws com.callazo.green.common.CJException
	 */
	@Override
	protected void downloadParameters(CoreNode node, Results.NodeResults nr) throws CJException
	{
		downloadService.setStatus("Downloading Parameters to \"" + nr.getDisplayPath() + "\"");
		MpxDeviceUtilities util = new MpxDeviceUtilities(connection);
		// The category tests run in order and the first match wins, so a node in more than one
		// category gets the earliest branch. A node in none of them throws
		// DownloadIllegalOperationException.
		if (node.isInCategory(4096))
		{
			downloadAll(util, node, nr);
		}
		else if (node.isInCategory(8192))
		{
			downloadThisEquipment(util, node, nr);
		}
		else if (node.isInCategory(1048576))
		{
			downloadDriver(util, node, nr);
		}
		else
		{
			throw new DownloadIllegalOperationException("Can't download \"" +
					nr.getDisplayPath() + "\" of type " + node.getNodeType());
		}
	}

	/**
	 *  Interpret the node to be an equipment and execute a driver download
	 *  of the parameters for this equipment.
     * @throws com.callazo.green.common.CJException
     */
	private void downloadThisEquipment(MpxDeviceUtilities util, CoreNode equNode, Results.NodeResults nr)
			throws CJException
	{
		try
		{
			downloadService.setStatus("Downloading Parameters for \"" + nr.getDisplayPath() + "\"");
			// The completion status is set only when this call returns normally. On failure the
			// exception is traced, has the display path added and is rethrown.
			util.downloadParameters(equNode);
			downloadService.setStatus("Download Parameters complete for \"" + nr.getDisplayPath() + "\"");
		}
		catch (MpxException x1)
		{
			if (trace.general)
				trace.error("Parameter Download failed for node "+ equNode, x1);
			x1.addInfo("Parameter download failed for \"" + nr.getDisplayPath() + "\"");
			throw x1;
		}
		catch (CJException x)
		{
			if (trace.general)
				trace.error("Parameter Download failed for node "+ equNode, x);
			x.addInfo("Parameter download failed for \"" + nr.getDisplayPath() + "\"");
			throw x;
		}
	}

	/**
	 *  Interpret the node to be a device and execute a driver download
	 *  of the parameters for this device.
     * @throws com.callazo.green.common.CJException
     */
	private void downloadDriver(MpxDeviceUtilities util, CoreNode node, Results.NodeResults nr)
			throws CJException
	{
		// The driver download and the time set both go to the device found from the node, not to
		// the node itself, so this works for any node that can find its device.
		CoreNode device = node.findMyDevice();

        downloadService.setStatus("Download Driver Parameters for device \"" +
                nr.getDisplayPath() + "\"");

        // The time is set only after the driver parameters download without an exception.
        util.downloadDriverPars(device);

		//Set the time in the device
		util.setTime(device);

		downloadService.setStatus("Download Driver Parameters complete. ");
	}

	/**
	 *  Download driver and all equipment devices on the controller
     * @throws com.callazo.green.common.CJException
     */
	private void downloadAll(MpxDeviceUtilities util, CoreNode node, Results.NodeResults nr)
			throws CJException
	{
		/*  Download my device driver and then find all equipment and download
		    its parameters.    */
		this.downloadDriver(util, node, nr);

		// This cast assumes a node in category 4096 is a CoreHWDevice, otherwise it throws
		// ClassCastException. Each equipment gets its own NodeResults built with the request-wide
		// flags, and the first equipment failure stops the loop.
		List equNodes = ((CoreHWDevice) node).getEquipment(false);
		for (Iterator equIter = equNodes.iterator(); equIter.hasNext(); )
		  {
				CoreNode equNode = (CoreNode) equIter.next();
				// download this node
				Results.NodeResults myNr = results.createNodeResults(equNode,
                        results.requestFlags);
                this.downloadThisEquipment(util, equNode, myNr);
		  }

		// This clears the list returned by getEquipment, not a copy made here.
		equNodes.clear();
		equNodes = null;
	}


}
