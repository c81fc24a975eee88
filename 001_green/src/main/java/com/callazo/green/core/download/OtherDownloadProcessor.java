package com.callazo.green.core.download;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

/**
 * Handles download items whose device has no access type. Such items are treated as done, and any
 * other access type is logged as not implemented.
 */
public class OtherDownloadProcessor
    implements DownloadProcessor
{
	private static final CJTrace trace = new CJTrace(OtherDownloadProcessor.class);

    CoreDataSession session;
	
	public  OtherDownloadProcessor(CoreDataSession session) {
	    this.session = session;
	}

	/*
	 * @see com.callazo.green.core.download.DownloadProcessor#downloadItem(com.callazo.green.core.comm.connection.Connection, com.callazo.green.core.data.CoreNode, com.callazo.green.core.data.CoreNode, com.callazo.green.core.download.Results)
	 */
	public void downloadItem(Connection conn, CoreNode node, CoreNode refNode,
                             Results results)
	{

		CoreNode device = null;
		try
		{
			// A missing device is not an error here. It leaves device null, which is then treated
			// the same as an access type of "none".
			device = node.findMyDevice();
		}
		catch (CoreNotFoundException x)
		{
			// Ignore absent device
		}
		String accessType = "none";
		if (device != null) 
		{
			accessType = device.getAttribute(CoreNode.ACCESS_TYPE, "none");
		}
		
		if (accessType.equals("none"))
		{
			if (trace.general)
				trace.info("Download to \"" + accessType + "\" ignored, device " +
						node.getFullPath());

			// No device, or a device without access type.  
			// Delete the reference node as if the task was successful.
            DownloadServiceUtility.deleteNode(refNode);

			// A failure node is looked up only after the reference node is deleted. If the lookup
			// fails with DownloadIllegalOperationException, that step is skipped and the commit
			// still runs.
			try {
                // Clear any indicators related to this task on the related failure node.
                CoreNode newRefnode = DownloadServiceUtility.getFailureNode(node, false);
                if (newRefnode != null)
                {
                    // set the task flags back to zero.
                   	DownloadServiceUtility.clearTaskFlags(
                            newRefnode, true, true, true, true);
                }
			}
			catch (DownloadIllegalOperationException x1)
			{
			}
			session.commit();
		}
		else	//  Other access types are not implemented, log it.
		{
			// The unsupported access type is recorded against refNode and committed through
			// refNode's own session, not the session given to the constructor.
			DownloadServiceUtility.logBadReferenceNode(
            ErrorNumber.DOWNLOAD_INVALID_ACCESS_TYPE, refNode,
            results, "Download to " +
            accessType + " type not implemented.");
			refNode.getSession().commit();
		}
	}
}
