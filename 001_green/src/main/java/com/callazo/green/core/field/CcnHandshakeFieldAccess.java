/*
 * Adds a pre-fresh handshake in front of BACnet file uploads. uploadFileDeferred sends a
 * private-transfer request carrying the equipment's program number and attaches a
 * CcnHandshakeCallback, which performs the real upload once the device reports fresh data. A
 * single upload is wrapped into a one-element list and takes the same path. Downloads skip the
 * handshake and go to a new BACnetFileFieldAccess on each call.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.service.BACnetCcnHandshakeContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.common.service.CJServiceRequestMonitor;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.List;

public class CcnHandshakeFieldAccess extends BACnetFieldAccess
{
    private static final CJTrace trace = new CJTrace(CcnHandshakeFieldAccess.class);
    private static final int CCN_HANDSHAKE_SERVICE_NUMBER = 12;


    public CcnHandshakeFieldAccess(FieldDataSession fds) {
        super(fds);
    }


    public void download(AccessSpecifier access, int priority) throws CJException {
        new BACnetFileFieldAccess(fds).download(access, priority);
    }

    public void upload(AccessSpecifier access, boolean waitForReturn, CJServiceRequestMonitor monitor, int priority)
            throws CJException {
        ArrayList accessList = new ArrayList(1);
        accessList.add(access);
        uploadFileDeferred(accessList, waitForReturn, monitor, priority);
    }


    @Override
    public void uploadFileDeferred(List accessList, boolean waitForReturn, CJServiceRequestMonitor monitor, int priority) throws CJException {
        // An empty list sends nothing, so no callback runs.
        if (accessList.size()==0) return;
        // Only the first entry's owner, device and equipment shape the handshake; the whole list
        // is handed to the callback and uploaded together afterwards.
        AccessSpecifier acc = (AccessSpecifier)accessList.get(0);
        CoreNode node = acc.getOwner();
        String device = acc.getDevice();

        CoreEquipmentNode equip = (CoreEquipmentNode)node.findMyEquipment();
        int cpNumber = equip.getProgramNumber();

        ConnectionSession cs = ConnectionManager.connectTo(node);
        ASNBuffer buffer = new ASNBuffer(50);
        // The payload is just the owning equipment's program number, encoded as an unsigned value.
        buffer.encodeUnsigned(-1, cpNumber);

        // The new Throwable adds the caller's stack trace to the detail trace.
        if (trace.detail) trace.info("Asking handshake for " + node, new Throwable());
        BACnetCcnHandshakeContainer container = new BACnetCcnHandshakeContainer(device, CCN_HANDSHAKE_SERVICE_NUMBER, buffer, true);
        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_PRIVATE_TRANSFER, priority, container, new CcnHandshakeCallback(fds, node, accessList));
        request.setGroupId(node.getSession().getSessionId());
        request.setRequester(fds);
        // Falls back to the session's monitor, so the callback's pending and started notifications
        // reach a monitor whenever fds has one.
        if (monitor != null)
            request.setRequestMonitor(monitor);
        else
            request.setRequestMonitor(fds.getRequestMonitor());

    	commandHelper(cs.getConnection(), request, waitForReturn);
    }

    int retryNumber = 0;

    @Override
    protected void commandHelper(Connection conn, CJServiceRequest request, boolean waitForReturn) throws CJException {
        super.commandHelper(conn, request, waitForReturn);
    }

}
