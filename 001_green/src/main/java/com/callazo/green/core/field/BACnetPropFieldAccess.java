/*
 * Reads and writes BACnet properties for a field data session, with special handling for node type
 * 502, which the code treats as an array property. A write of an array node with a set index sends
 * the element count at index 0 and then each child at its own index, all queued asynchronously. A
 * waited read of an array node can try the whole array at once, or read index 0 for the size and
 * then read each element. Otherwise it does a single read. Every read goes through uploadProperty,
 * which builds the request and hands it to commandHelper.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.service.BACnetPropertyContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequestMonitor;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreNode;

class BACnetPropFieldAccess extends BACnetFieldAccess
{
    private static final CJTrace trace = new CJTrace(BACnetPropFieldAccess.class);

    public BACnetPropFieldAccess(FieldDataSession fds)
    {
        super(fds);
    }

    public void download(AccessSpecifier access, int downloadPriority) throws CJException
    {
        CoreNode node = access.getOwner();
        ConnectionSession cs = ConnectionManager.connectTo(node);
        CJService service = cs.getConnection().getClientService();

        final String device = access.getDevice();
        final String object = access.getObject();
        final int property = access.getProperty();
        final int index = access.getIndex();
        final int priority = access.getPriority();

        BACnetServiceRequest request;

        // node type 502 is an array property
        if (node.getNodeType() == 502 && index != -1)
        {
            final ASNCoder coder = ASNArrayCoder.getCoder();
            final int size = node.getChildren().size();

            // size + 1 requests are sent. For example, 3 children give index 0 carrying the count
            // 3, followed by indexes 1, 2 and 3 each carrying one child's encoding.
            for (int i = 0; i < size + 1; i++)
            {
                // Each element gets its own fixed 480-byte buffer.
                final ASNBuffer buffer = new ASNBuffer(480);
                BACnetPropertyContainer container;
                if (i == 0)
                {
                    ((ASNArrayCoder) coder).encodeSize(node, buffer, i, size);
                    container = new BACnetPropertyContainer(device, object, property, i, priority);
                }
                else
                {
                    coder.encode(node, buffer, i);
                    container = new BACnetPropertyContainer(device, object, property, i, priority);
                }
                container.setBuffer(buffer);
                request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_DOWNLOAD_PROPERTY_VALUE, downloadPriority, container, new DownloadServiceCallback(node));

                request.setGroupId(node.getSession().getSessionId());
                request.setRequester(fds);
                request.setRequestMonitor(fds.getRequestMonitor());
                request.setDisableAutoMark(fds.getAutoMarkState());

                service.putAsyncServiceRequest(request);                 // Put command in multi-threaded environment
            }
        }
        else
        {
            // non-array request
            final ASNCoder coder = ASNCoder.getCoder();
            BACnetPropertyContainer container = new BACnetPropertyContainer(device, object, property, index, priority);

            final ASNBuffer buffer = new ASNBuffer(480);
            coder.encode(node, buffer);
            container.setBuffer(buffer);
            request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_DOWNLOAD_PROPERTY_VALUE, downloadPriority, container, new DownloadServiceCallback(node));

            request.setGroupId(node.getSession().getSessionId());
            request.setRequester(fds);
            request.setRequestMonitor(fds.getRequestMonitor());

            service.putAsyncServiceRequest(request);                 // Put command in multi-threaded environment
        }
    }

    public void upload(AccessSpecifier access, boolean waitForReturn, CJServiceRequestMonitor monitor, int priority) throws CJException
    {
        CJServiceCallback callback;
        CoreNode node = access.getOwner();

        // The array callback also gets the access and the wait flag, since uploadArrayProperty
        // later asks it for the array size and whether to continue after a failure.
        if (node.getNodeType() == 502)
            callback = new UploadArrayPropertyCallback(fds, node, access, waitForReturn);
        else
            callback = new UploadPropertyCallback(fds, node);

        // The multi-step array read is used only when waiting. An unwaited array read is one plain
        // request using the array callback.
        if (waitForReturn && (node.getNodeType() == 502))
            uploadArrayProperty(access, waitForReturn, callback, priority);
        else
            uploadProperty(access, waitForReturn, callback, priority);
    }

    private void uploadArrayProperty(AccessSpecifier access, boolean waitForReturn, CJServiceCallback callback, int priority) throws CJException
    {
        if (!waitForReturn)
        {
            uploadProperty(access, waitForReturn, callback, priority);
        }
        else
        {
            // An index of -1 first tries the whole array in one read and returns on success.
            if (access.getIndex() == -1)
            {
                // Can be -1 when just sending in a node with array type.
                try
                {
                    uploadProperty(access, waitForReturn, callback, priority);
                    if (trace.verbose)
                        trace.info("Read entire array in one shot.");
                    return;
                }
                catch (CJException e)
                {
                    // The callback decides whether the error means the array must instead be read
                    // element by element. If not, the error is rethrown; if so, execution falls
                    // through to the index checks below.
                    if (!((UploadArrayPropertyCallback) callback).needToProcessLoop())
                    {
                        if (trace.general)
                            trace.error("Error received did not convert to mean to continue processing.  Stopping array upload. ", e);
                        throw e;
                    }
                }
            }
            if (access.getIndex() == 0)
            {
                // This read must finish before getSize() is asked, and the waitForReturn guarantee
                // of this branch ensures it does. Each later call reuses the same access and
                // callback.
                uploadProperty(access, waitForReturn, callback, priority);
                int size = ((UploadArrayPropertyCallback) callback).getSize();
                if (trace.verbose)
                    trace.info("Size of the array is " + size);

                // The loop starts at 1 because the index 0 read already happened, so size
                // further reads follow.
                for (int i = 1; i <= size; i++)
                {
                    uploadProperty(access, waitForReturn, callback, priority);
                    if (trace.verbose)
                        trace.info("Read index " + i);
                }
            }
            else
            {
                // One of the indices requested.
                if (trace.verbose)
                    trace.info("Reading just index " + access.getIndex());

                uploadProperty(access, waitForReturn, callback, priority);
            }
        }

    }

    /**
     * Builds a property read request for the access's device, object, property and index, with the
     * write priority slot set to -1. The node type is attached so the reply can be decoded for
     * that type. The request runs through commandHelper, waiting for completion if asked.
     */
    protected void uploadProperty(AccessSpecifier access, boolean waitForReturn, CJServiceCallback callback, int priority) throws CJException
    {
        CoreNode node = access.getOwner();

        ConnectionSession cs = ConnectionManager.connectTo(node);
        String device = access.getDevice();
        String object = access.getObject();
        int property = access.getProperty();
        int index = access.getIndex();
        BACnetPropertyContainer container = new BACnetPropertyContainer(device, object, property, index, -1);
        container.setType(node.getNodeType());
        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_PROPERTY_VALUE, priority, container, callback);
        request.setGroupId(node.getSession().getSessionId());
        request.setRequester(fds);
        request.setRequestMonitor(fds.getRequestMonitor());
        commandHelper(cs.getConnection(), request, waitForReturn);
    }
}
