/*
 * Makes an upload fetch a device's error/status flags instead of the access's own file. It first
 * looks under the device for the status node at driver/legacy_fb/status/syss/mdsh and uploads that
 * node's file. CMnetErrorFlagsCallback then turns the decoded text into a status enumeration on
 * the original node. If any node on that path is absent, it sends an error-flags request that
 * reads one byte of device memory directly.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.cmnet.service.CMnetFileContainer;
import com.callazo.green.comm.cmnet.service.CMnetServiceRequest;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequestMonitor;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;

import java.util.List;

class CMnetSpecialFieldAccess extends CMnetFileFieldAccess {
    private static final CJTrace trace = new CJTrace(CMnetSpecialFieldAccess.class);

    public CMnetSpecialFieldAccess(FieldDataSession fds){
        super(fds);
    }

    @Override
    public void upload(AccessSpecifier access, boolean waitForReturn, CJServiceRequestMonitor monitor, int priority) throws CJException {
        CoreNode node = access.getOwner();
        ConnectionSession cs = ConnectionManager.connectTo(node);

        CMnetFileContainer container;

        if (trace.detail){
            trace.info("Upload Special for (" + access.getSite() + "," +
                                               access.getGcm() + "," +
                                               access.getCm() + "," +
                                               access.getFb() + ") ");
        }

        try {
            // A missing child anywhere in this chain throws CoreNotFoundException, which switches
            // to the direct memory read in the catch block.
            CoreNode sysStatusNode = node.findMyDevice().getChild("driver").getChild("legacy_fb").getChild("status").getChild("syss").getChild("mdsh");
            AccessSpecifier newAccess = sysStatusNode.getAccess();
            if (trace.detail){
                trace.info("Upload CMnet file for (" + newAccess.getSite() + "," +
                                               newAccess.getGcm() + "," +
                                               newAccess.getCm() + "," +
                                               newAccess.getFb() + ") " +
                        "offset=" + newAccess.getOffset() + " size=" + newAccess.getSize());
            }
            container = new CMnetFileContainer(newAccess.getSite(),
                                               newAccess.getGcm(),
                                               newAccess.getCm(),
                                               newAccess.getFb(),
                                               newAccess.getOffset(),
                                               newAccess.getSize());


            // The three-argument callback decodes sysStatusNode's file but writes the converted
            // enum to the original node.
            CMnetErrorFlagsCallback callback = new CMnetErrorFlagsCallback(fds, sysStatusNode, node);
            uploadFileHelper(cs.getConnection(), container, callback, newAccess.getTypeAsEnum(), waitForReturn, monitor, priority);
        } catch (CoreNotFoundException e){
            // No status node, so read one byte of the status memory directly

        container = new CMnetFileContainer(access.getSite(),
                                           access.getGcm(),
                                           access.getCm(),
                                           access.getFb(),
                                           18382,
                                           1);

            // The fallback reads one byte at a fixed offset within the access's own
            // site/gateway/CM/FB. The two-argument callback parses the "address: hex" text of that
            // memory dump. Unlike uploadFileHelper, the request type here is always
            // TYPE_ERROR_FLAGS.
            CMnetServiceRequest request = new CMnetServiceRequest(CMnetServiceRequest.TYPE_ERROR_FLAGS,
                     priority, container, new CMnetErrorFlagsCallback(fds, node));
            request.setGroupId(node.getSession().getSessionId());
            request.setRequester(fds);
            if (monitor != null){
                request.setRequestMonitor(monitor);
            } else {
                request.setRequestMonitor(fds.getRequestMonitor());
            }
            commandHelper(cs.getConnection(), request, waitForReturn);
        }
    }

    @Override
    public void uploadFileDeferred(List accessList, int offset, int size, boolean waitForReturn, CJServiceRequestMonitor monitor, int priority) throws CJException {
        // Offset and size are not used, and only the first access is uploaded, through the upload
        // above; an empty list throws from get(0).
        AccessSpecifier access = (AccessSpecifier)accessList.get(0);
        upload(access, waitForReturn, monitor, priority);
    }

}
