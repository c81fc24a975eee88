/*
 * Sends BACnet file and private-transfer reads and writes for a field data session, building one
 * service request per transfer and passing it to the node's connection. A file write encodes the
 * node's data into a buffer sized to the access and queues it asynchronously. A deferred file read
 * either covers all accesses with one byte-range read or, when the device reports multi-file
 * support, packs them into size-bounded groups sent as private transfers. A deferred cache read
 * splits the accesses into groups capped by a configured count and sends one private transfer per
 * group. The callback for each read receives the list it covers so that it can hand results back
 * to each access.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.service.BACnetFileContainer;
import com.callazo.green.comm.bacnet.service.BACnetPTContainer;
import com.callazo.green.comm.bacnet.service.BACnetServiceRequest;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceRequestMonitor;
import com.callazo.green.core.access.AccessSpecifierImpl;
import com.callazo.green.core.access.AccessType;
import com.callazo.green.core.access.CachedBACnetAccessMethod;
import com.callazo.green.core.access.Encoding;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreBACnetHWDevice;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.Core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class handles both BACnet File accesses and BACnet Private Transfer accesses.
 */
class BACnetFileFieldAccess extends BACnetFieldAccess
{
    private static final CJTrace trace = new CJTrace(BACnetFileFieldAccess.class);

    public BACnetFileFieldAccess(FieldDataSession fds)
    {
        super(fds);
    }

    /**
     * Encodes the node's value into a buffer of exactly the access size, using the access's
     * encoding, and queues the write without waiting. The download callback handles the outcome.
     * The request carries the node session's ID as its group and the field session's monitor and
     * auto-mark setting.
     */
    public void download(AccessSpecifier access, int priority) throws CJException
    {
        CoreNode node = access.getOwner();
        ConnectionSession cs = ConnectionManager.connectTo(node);
        CJService service = cs.getConnection().getClientService();

        final String device = access.getDevice();
        final String object = access.getObject();
        final int offset = access.getOffset();
        final int size = access.getSize();
        final Encoding encoding = ((AccessSpecifierImpl) access).getEncodingAsEnum();
        final BACnetFileContainer container = new BACnetFileContainer(device, object, offset, size);

        // The buffer capacity equals the byte count being written, so the coder fills the whole
        // region from the access offset.
        final ASNBuffer buffer = new ASNBuffer(size);
        final FileCoder coder = FileCoder.getCoder();
        coder.writeFile(node, buffer, size, encoding, device);

        container.setBuffer(buffer);
        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_DOWNLOAD_FILE_VALUE, priority, container, new DownloadServiceCallback(node));

        request.setGroupId(node.getSession().getSessionId());
        request.setRequester(fds);
        request.setRequestMonitor(fds.getRequestMonitor());
        request.setDisableAutoMark(fds.getAutoMarkState());

        service.putAsyncServiceRequest(request);                 // Put command in multi-threaded environment
    }

    @Override
    public void uploadFileDeferred(List accessList, boolean waitForReturn, CJServiceRequestMonitor monitor, int priority) throws CJException
    {
        // An empty list sends nothing, and it also keeps the get(0) below from failing.
        if (accessList.size() == 0)
            return;
        AccessSpecifier acc = (AccessSpecifier) accessList.get(0);
        CoreNode node = acc.getOwner();


        // Falls back to one covering byte-range read when the device cannot do multi-file reads or
        // when the first access has type ISPC or OSPC. Only the first element's type is checked,
        // so the whole list follows that choice.
        if (!supportMultiFile(node) || (acc.getTypeAsEnum() == AccessType.ACCESS_TYPE_ISPC || acc.getTypeAsEnum() == AccessType.ACCESS_TYPE_OSPC))
            uploadFileDeferredOld(accessList, waitForReturn, monitor, priority);
        else
            uploadMultiFileDeferred(accessList, waitForReturn, monitor, priority);

    }

    /**
     * Look at the underlying device to see if it supports readfilemultiple.
     */
    private boolean supportMultiFile(CoreNode node)
    {
        try
        {
            // Any CJException here, whether the device lookup or the supports flag fails, is
            // logged and treated as no support. Callers then take the single-range path instead of
            // failing the upload.
            CoreBACnetHWDevice device = (CoreBACnetHWDevice) node.findMyDevice();
            return device.supportsMultiFileReads();
        }
        catch (CJException e)
        {
            if (trace.on)
                trace.error("Could not find device or protocol node or value for 'supports_readfilemultiple' is invalid. ", e);
            return false;
        }
    }

    /**
     * Uploads the whole byte range covered by the list in a single file read.
     */
    private void uploadFileDeferredOld(List accessList, boolean waitForReturn, CJServiceRequestMonitor monitor, int priority) throws CJException
    {
        // Every access is taken to target the device and object of the first one, because only
        // acc's device and object go into the container.
        AccessSpecifier acc = (AccessSpecifier) accessList.get(0);
        CoreNode node = acc.getOwner();

        // find the byte range covering all accesses in the list

        int min = Integer.MAX_VALUE;
        int max = 0;
        // Gaps between accesses are read as well. For example, (offset 10, size 4) and (offset 20,
        // size 2) give min 10 and max 22, so one read covers offset 10 with size 12.
        for (int i = 0; i < accessList.size(); i++)
        {
            AccessSpecifier access = (AccessSpecifier) accessList.get(i);
            int start = access.getOffset();
            int end = start + access.getSize();

            if (start < min)
                min = start;
            if (end > max)
                max = end;
        }
        int offset = min;
        int size = max - min;

        ConnectionSession cs = ConnectionManager.connectTo(node);

        if (trace.detail)
            trace.info("getting " + accessList.size() + " deferred nodes for " + acc.getDevice() + " " + acc.getObject() + " from " + offset + " to " + (offset + size));

        BACnetFileContainer container = new BACnetFileContainer(acc.getDevice(), acc.getObject(), offset, size);
        // The callback receives the whole list, so it can split the single returned range back out
        // to each access.
        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_FILE_VALUE, priority, container, new UploadDeferredFileCallback(node.getSession(),
                                                                                                                                                   accessList));
        request.setGroupId(node.getSession().getSessionId());
        request.setRequester(fds);
        // A caller-supplied monitor takes precedence; otherwise the field session's monitor tracks
        // the request.
        if (monitor != null)
            request.setRequestMonitor(monitor);
        else
            request.setRequestMonitor(fds.getRequestMonitor());
        commandHelper(cs.getConnection(), request, waitForReturn);
    }

    /**
     * Reads one access's byte range as a standalone file upload. Unlike the deferred paths, the
     * group ID comes from the field session rather than from the node's session.
     */
    public void upload(AccessSpecifier access, boolean waitForReturn, CJServiceRequestMonitor monitor, int priority) throws CJException
    {
        CoreNode node = access.getOwner();
        ConnectionSession cs = ConnectionManager.connectTo(node);

        String device = access.getDevice();
        String object = access.getObject();
        if (trace.verbose)
            trace.info("not deferring " + device + " " + object);
        BACnetFileContainer container = new BACnetFileContainer(device, object, access.getOffset(), access.getSize());
        BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_UPLOAD_FILE_VALUE, priority, container, new UploadFileCallback(fds, node));
        request.setGroupId(fds.getSession().getSessionId());
        request.setRequester(fds);
        if (monitor != null)
            request.setRequestMonitor(monitor);
        else
            request.setRequestMonitor(fds.getRequestMonitor());
        commandHelper(cs.getConnection(), request, waitForReturn);
    }

    @Override
    public void uploadCacheDeferred(List accessList, boolean useBatch, boolean waitForReturn, int priority) throws CJException
    {
        if (accessList.size() == 0)
            return;

        AccessSpecifier acc = (AccessSpecifier) accessList.get(0);
        CoreNode node = acc.getOwner();
        if (trace.detail)
            trace.info("Upload Deferred BACnet cache for " + node + " wait=" + waitForReturn);
        if (trace.verbose)
            trace.info("Monitor on deferred cache access=" + fds.getRequestMonitor());

        ConnectionSession cs = ConnectionManager.connectTo(node);
        // The target device is the cache named by the first access's cached access method, so
        // every group goes to that one cache.
        String device = ((CachedBACnetAccessMethod) acc.getAccessMethodSpec()).getMyCache();
        int serviceNumber = 0x06;

        // Each group becomes its own private-transfer request, sent in order. With waitForReturn
        // set, each request finishes before the next is built.
        List listOfLists = makeSubLists(accessList);

        Iterator iter = listOfLists.iterator();
        while (iter.hasNext())
        {
            List myList = (List) iter.next();

            // Each group is encoded on its own, and its callback receives only that group, so
            // results are matched to the sub-list that was sent.
            ASNCacheCoder coder = ASNCacheCoder.getCoder();
            ASNBuffer buffer = coder.encode(myList);

            BACnetPTContainer container = new BACnetPTContainer(device, serviceNumber, buffer);

            BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_PRIVATE_TRANSFER, priority, container, new UploadBACnetCacheCallback(node.getSession(),
                                                                                                           myList));
            request.setGroupId(node.getSession().getSessionId());
            request.setRequester(fds);
            request.setRequestMonitor(fds.getRequestMonitor());
            commandHelper(cs.getConnection(), request, waitForReturn);
        }
    }

    /**
     * Shared by all instances and read from the core property on first use, defaulting to 35.
     * Later changes to the property are not seen after that.
     */
    private static Integer maxSizeValue = null;

    private int getMaxSize()
    {
        if (maxSizeValue == null)
        {
            int value = Core.getIntProperty("bacnet.maxcachesize", 35);
            maxSizeValue = new Integer(value);
        }
        return maxSizeValue.intValue();
    }

    /**
     * Splits the list into consecutive chunks of at most getMaxSize() entries. For example, 80
     * entries with a max of 35 loop 80/35 = 2 times, giving [0,35) and [35,70), and the remainder
     * check then adds [70,80). Chunks come from List.subList, so they are views that share storage
     * with accessList.
     */
    private List makeSubLists(List accessList)
    {
        List listOfLists = new ArrayList();

        int maxNumber = getMaxSize();
        int sizeOfList = accessList.size();
        // Lists at or under the limit are passed through as-is, with no sub-list view.
        if (sizeOfList <= maxNumber)
        {
            listOfLists.add(accessList);
        }
        else
        {
            int currentStop = 0;
            for (int i = 0; i < sizeOfList / maxNumber; i++)
            {
                currentStop = (i * maxNumber) + maxNumber;
                List subList = accessList.subList(i * maxNumber, currentStop);
                listOfLists.add(subList);
            }

            // currentStop is the end of the last full chunk; any leftover entries past it form a
            // final, shorter chunk.
            if (sizeOfList > currentStop)
            {
                List subList = accessList.subList(currentStop, sizeOfList);
                listOfLists.add(subList);
            }
        }
        if (trace.verbose)
            trace.info(displayLists(listOfLists));
        return listOfLists;
    }

    /**
     * Builds a numbered, CRLF-separated listing of each group's device and object, used only for
     * verbose trace output.
     */
    private String displayLists(List listOfLists)
    {
        StringBuffer tmp = new StringBuffer();
        int i = 0;
        Iterator iter = listOfLists.iterator();
        while (iter.hasNext())
        {
            i++;

            List myList = (List) iter.next();

            tmp.append("List " + i);
            tmp.append("\r\n");
            Iterator iter2 = myList.iterator();
            while (iter2.hasNext())
            {
                AccessSpecifier access = (AccessSpecifier) iter2.next();
                tmp.append("   Device=" + access.getDevice() + " Object=" + access.getObject());
                tmp.append("\r\n");
            }
        }
        return tmp.toString();
    }


    @Override
    public void uploadCache(AccessSpecifier access, boolean waitForReturn, int priority) throws CJException
    {
        // Reuses the deferred cache path with a one-element list and batching off. That path then
        // sends exactly one private transfer for this access.
        CoreNode node = access.getOwner();
        if (trace.detail)
            trace.info("upload BACnet cache for " + node);

        List accessList = new ArrayList();
        accessList.add(access);
        uploadCacheDeferred(accessList, false, waitForReturn, priority);        // use a singular list
    }

    /**
     * AccessList is the large partial list to upload in pieces
     */
    private void uploadMultiFileDeferred(List accessList, boolean waitForReturn, CJServiceRequestMonitor monitor, int priority) throws CJException
    {
        AccessSpecifier acc = (AccessSpecifier) accessList.get(0);
        CoreNode node = acc.getOwner();

        if (trace.detail)
            trace.info("Upload Deferred Multi-File for " + node + " wait=" + waitForReturn);
        if (trace.verbose)
            trace.info("Monitor on deferred multi access=" + fds.getRequestMonitor());

        ConnectionSession cs = ConnectionManager.connectTo(node);
        // The device comes from the first access alone; every group is sent to it.
        String device = acc.getDevice();
        int serviceNumber = 0x0D;   // readfilemultiple is serviceNumber=13


        // Groups are bounded by estimated request and response byte sizes rather than by entry
        // count; see makeMultiFileSubLists.
        List listOfLists = makeMultiFileSubLists(accessList);

        Iterator iter = listOfLists.iterator();
        while (iter.hasNext()) {
            List myList = (List) iter.next();

            // A group of one gains nothing from a multi-file request, so it goes through the plain
            // single-range file upload with the same monitor and priority.
            if (myList.size() == 1) {
                AccessSpecifier acc0 = (AccessSpecifier) myList.get(0);
                upload(acc0, waitForReturn, monitor, priority);
                continue;
            }

            MultiFileCoder coder = MultiFileCoder.getCoder();
            ASNBuffer buffer = coder.encode(myList);

            BACnetPTContainer container = new BACnetPTContainer(device, serviceNumber, buffer);

            BACnetServiceRequest request = new BACnetServiceRequest(BACnetServiceRequest.TYPE_PRIVATE_TRANSFER, priority, container, new UploadDeferredMultiFileCallback(node.getSession(), myList));
            request.setGroupId(node.getSession().getSessionId());
            request.setRequester(fds);
            if (monitor != null)
                request.setRequestMonitor(monitor);
            else
                request.setRequestMonitor(fds.getRequestMonitor());
            commandHelper(cs.getConnection(), request, waitForReturn);
        }
    }

    /**
     * Provides fake data to debug the Multi-File coder.
     */
    int time = 0;

    private void provideFakeData(BACnetPTContainer container, BACnetServiceRequest request)
    {
        String data = "";
        switch (time)
        {
            case 0:
                data = "1E6200006200006203786200001F2F";
                break;
            case 1:
                data = "1E61AC6110610B61DC61FF61FF61006100610061006100610062BAC0650600E0C900684864000000286400000028640000092164000000046400000000640000000064000000E01F2F";
                break;
            case 2:
                data = "0E91" + CJIO.toHex(1L, 2) + "91" + CJIO.toHex(31L, 2) + "0F";
                break;
        }

        time++;

        byte[] test = CJIO.stringToByteArray(data);

        ASNBuffer buf = new ASNBuffer(test);
        container.setBuffer(buf);
        request.doCallback();
    }

    /**
     * Estimated request growth per read is 3 bytes for a size of 4 or less and 6 bytes otherwise.
     * For example, size 4 adds 3 and size 5 adds 6.
     */
    private int calcRequestSize(int curReqSize, int size)
    {
        // The size of the request is approximated by adding
        // 3 bytes per read of up to 4 bytes, else 6 bytes.
        if (size <= 4)
        {
            return curReqSize + 3;
        }
        else
        {
            return curReqSize + 6;
        }
    }

    /**
     * Estimated response growth is the read size plus 1 when the size is 4 or less, and plus 3
     * otherwise. For example, size 2 adds 3 and size 100 adds 103.
     */
    private int calcResponseSize(int curRespSize, int size)
    {
        // The size of the response is approximated by adding
        // the read size plus 1 byte for reads of up to 4 bytes, else plus 3 bytes.
        if (size <= 4)
        {
            return curRespSize + size + 1;
        }
        else
        {
            return curRespSize + size + 3;
        }
    }

    /**
     * Walks the list, closing the current group just before an access that would push either
     * estimate to maxSize or beyond. For example, with a max of 400 and accesses of size 100, each
     * adds 103 to the response, so the fourth access would reach 412. The group [0,3) is then
     * closed and the count restarts at the fourth access.
     */
    private List makeMultiFileSubLists(List accessList)
    {
        List listOfLists = new ArrayList();
        int maxSize = getMaxMultiFileSize();

        int curReqSize = 0;
        int curRespSize = 0;
        int start = 0;
        int stop = 0;

        for (int i = 0; i < accessList.size(); i++)
        {
            AccessSpecifier acc = (AccessSpecifier) accessList.get(i);
            // The start != stop test keeps an empty group from being emitted. An access that alone
            // exceeds the limit still gets a group of its own.
            if ((maxSize <= calcRequestSize(curReqSize, acc.getSize()) ||
                    maxSize <= calcResponseSize(curRespSize ,acc.getSize())) &&
                    start != stop)
            {
                // The group ends before the current access, and that access starts the next group
                // with fresh counters, added below.
                List subList = accessList.subList(start, stop);
                start = stop;
                curReqSize = 0;
                curRespSize = 0;
                listOfLists.add(subList);
            }
            stop++;
            curReqSize = calcRequestSize(curReqSize, acc.getSize());
            curRespSize = calcResponseSize(curRespSize, acc.getSize());
        }
        // Adds the last open group. When the input is empty, no group is added.
        if (stop > start)
        {
            List subList = accessList.subList(start, stop);
            listOfLists.add(subList);
        }

        if (trace.verbose)
            trace.info(displayLists(listOfLists));
        return listOfLists;
    }

    /**
     * Unlike maxSizeValue, this is cached per instance, so each field access reads the property
     * (default 400) once.
     */
    private Integer maxMultiFileSizeValue = null;

    private int getMaxMultiFileSize()
    {
        if (maxMultiFileSizeValue == null)
        {
            int value = Core.getIntProperty("bacnet.maxmultifilesize", 400);
            maxMultiFileSizeValue = new Integer(value);
        }
        return maxMultiFileSizeValue.intValue();
    }
}
