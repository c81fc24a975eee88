/*
 * Builds CMnet service requests for file and cache accesses and sends them on their way. It can
 * download a node's value into a device file, upload one access's file, or upload a single merged
 * range covering several accesses. It can also read cached color/prime values one access at a time
 * or in one batch per site and gateway. Each path gets a connection from the owning node through
 * ConnectionManager and fills a container with site, gateway, CM and FB addresses. It then
 * attaches a callback that will store the reply and passes the request to commandHelper, or for
 * downloads straight to the async queue. Every request is grouped by session id and tagged with
 * the field data session as requester.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.service.CMnetColorPrimeContainer;
import com.callazo.green.comm.cmnet.service.CMnetFileContainer;
import com.callazo.green.comm.cmnet.service.CMnetServiceRequest;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJService;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequestMonitor;
import com.callazo.green.core.access.AccessSpecifierImpl;
import com.callazo.green.core.access.AccessType;
import com.callazo.green.core.access.CachedCmnetAccessMethod;
import com.callazo.green.core.access.Encoding;
import com.callazo.green.core.comm.connection.Connection;
import com.callazo.green.core.comm.connection.ConnectionManager;
import com.callazo.green.core.comm.connection.ConnectionSession;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreNode;

import java.util.List;

class CMnetFileFieldAccess extends CMnetFieldAccess {
    private static final CJTrace trace = new CJTrace(CMnetFileFieldAccess.class);

    public CMnetFileFieldAccess(FieldDataSession fds){
        super(fds);
    }

    /**
     * FileCoder encodes the owner node's current value into a buffer of exactly access.getSize()
     * bytes before the request is built, so a coder error aborts the call with nothing queued. The
     * request always goes out through putAsyncServiceRequest, not commandHelper, so no duplicate
     * check or synchronous wait applies here. DownloadServiceCallback receives the outcome.
     */
    public void download(AccessSpecifier access, int priority) throws CJException{
        CoreNode node = access.getOwner();

        ConnectionSession cs = ConnectionManager.connectTo(node);
        CJService service = cs.getConnection().getClientService();

        int site = access.getSite();
        int gateway = access.getGcm();
        int module = access.getCm();
        int fb = access.getFb();
        int offset = access.getOffset();
        int size = access.getSize();
        Encoding encoding = ((AccessSpecifierImpl)access).getEncodingAsEnum();
        CMnetFileContainer container;
        container = new CMnetFileContainer(site, gateway, module, fb, offset, size);
        // Only the download container sets status checking; no upload container in this file does.
        container.setCheckStatus(true);
        CMnetBuffer buffer = new CMnetBuffer(size);

        FileCoder coder = FileCoder.getCoder();
        coder.writeFile(node,buffer,size,encoding,"CMnet");
        container.setBuffer(buffer);

        CMnetServiceRequest request = new CMnetServiceRequest(CMnetServiceRequest.TYPE_DOWNLOAD_PARAMETER_VALUE,
                priority, container, new DownloadServiceCallback(node));
        request.setGroupId(node.getSession().getSessionId());
		request.setRequester(fds);
        request.setRequestMonitor(fds.getRequestMonitor());
        // Only downloads copy the session's auto-mark state onto the request.
        request.setDisableAutoMark(fds.getAutoMarkState());

        service.putAsyncServiceRequest(request);

    }

    /**
     * This method allows retreiving of the desired fileNode for the access.
     * Exec 3 program points are not uploaded.
     *
     * @param access Access specifier with the information of what to upload
     * @param priority Priority that the service request is to be performed at.
     * @throws CJException Thrown if there is a semantic error with the data
     */
    public void upload(AccessSpecifier access, boolean waitForReturn, CJServiceRequestMonitor monitor, int priority) throws CJException{
        CoreNode node = access.getOwner();
        ConnectionSession cs = ConnectionManager.connectTo(node);

        CMnetFileContainer container;

        container = new CMnetFileContainer(access.getSite(),
                                           access.getGcm(),
                                           access.getCm(),
                                           access.getFb(),
                                           access.getOffset(),
                                           access.getSize());

        CJServiceCallback callback = new UploadFileCallback(fds, node);
        if (trace.detail){
            trace.info("Upload CMnet file for (" + access.getSite() + "," +
                                               access.getGcm() + "," +
                                               access.getCm() + "," +
                                               access.getFb() + ") " +
                    "offset=" + access.getOffset() + " size=" + access.getSize());
        }

        // Exec 3 OSPC/ISPC program points return below without sending anything, even though the
        // connection was already opened and a callback built, so no callback ever runs for them.
        AccessType type = access.getTypeAsEnum();

        if ((type == AccessType.ACCESS_TYPE_OSPC) ||
                (type == AccessType.ACCESS_TYPE_ISPC)){
            if (access.isExec3()){
                // Exec 3 program points are not uploaded here
                return;
            }
        }

        uploadFileHelper(cs.getConnection(), container, callback, type, waitForReturn, monitor, priority);
    }

    public void uploadFileDeferred(List accessList, boolean waitForReturn, CJServiceRequestMonitor monitor, int priority) throws CJException{
        // An empty list sends nothing, which also keeps get(0) below from failing.
        if (accessList.size() == 0){
            return;
        }
        AccessSpecifier access1 = (AccessSpecifier)accessList.get(0);
        CoreNode node = access1.getOwner();
        CMnetFileContainer container;

        // Find the min offset, max offset and get the difference
        int min = Integer.MAX_VALUE;
        int max = 0;
        for (int i=0; i < accessList.size(); i++){
            AccessSpecifier access = (AccessSpecifier)accessList.get(i);
            int start = access.getOffset();
            int end = start + access.getSize();
            if (start < min) min = start;
            if (end > max) max = end;
        }
        int offset = min;
        int size = max - min;

        if (trace.detail){
            trace.info("UploadCMnetFileDeferred for (" + access1.getSite() + "," + access1.getGcm() + "," + access1.getCm() + "," + access1.getFb() + ") Offset=" + offset + " size=" + size);
        }

        ConnectionSession cs = ConnectionManager.connectTo(node);

        // The whole range is read from the first access's site, gateway, CM and FB, so the listed
        // accesses must share those addresses. UploadDeferredFileCallback receives the full list.
        container = new CMnetFileContainer(access1.getSite(), access1.getGcm(), access1.getCm(), access1.getFb(), offset, size);
        CJServiceCallback callback = new UploadDeferredFileCallback(node.getSession(), accessList);
        AccessType type = access1.getTypeAsEnum();

        // Exec 3 OS files are not uploaded here
        if ((type == AccessType.ACCESS_TYPE_OSPC) ||
                (type == AccessType.ACCESS_TYPE_ISPC)){
            if (access1.isExec3()){
                return;
            }
        }

        uploadFileHelper(cs.getConnection(), container, callback, type, waitForReturn, monitor, priority);
    }

    /**
     * Uploads the cache data for all the accesses in the list.  If useBatch is true, then CMnet request
     * is made for all the nodes in the access list.  If useBatch is false, then it passes each access
     * specifier seperately and does the uploads individually.
     *
     * @param accessList List of access specifiers for which this access is going to process cache file
     * @param useBatch Flag indicating if batching is to be applied
     * @throws CJException If anything goes wrong during compilation of naming and connection.
     */
    @Override
    public void uploadCacheDeferred(List accessList, boolean useBatch, boolean waitForReturn, int priority) throws CJException {
        // In non-batch mode, accesses whose method is not cached are skipped without error. In
        // batch mode the list is passed on unfiltered.
        if (useBatch){
            uploadCacheBatch(accessList, waitForReturn, priority);
        } else {
            for (int i=0; i < accessList.size(); i++){
                AccessSpecifier access = (AccessSpecifier)accessList.get(i);
                if (access.getAccessMethodSpec().isCached()){
                    uploadCache(access, waitForReturn, priority);
                }
            }
        }
    }

    @Override
    public void uploadCache(AccessSpecifier access, boolean waitForReturn, int priority) throws CJException {
        CoreNode node = access.getOwner();
        ConnectionSession cs = ConnectionManager.connectTo(node);
        int site = access.getSite();
        int gateway = access.getGcm();
        int module = access.getCm();
        int fb = access.getFb();

        // The cast requires a cached CMnet access method. The color flag decides whether the
        // container asks for color or prime, and the single-node CMnetCacheCallback stores that
        // value on the owner.
        boolean getColor = ((CachedCmnetAccessMethod)access.getAccessMethodSpec()).isColor();

        if (trace.detail){
            trace.info("Upload CMnet cache for (" + site + "," + gateway + "," + module + "," + fb + ") isColor=" + getColor);
        }

        CMnetColorPrimeContainer container = new CMnetColorPrimeContainer(site, gateway, module, fb, getColor);

        CMnetServiceRequest request = new CMnetServiceRequest(CMnetServiceRequest.TYPE_GETCOLORPRIME,
                 priority, container, new CMnetCacheCallback(node.getSession(), node));
        request.setGroupId(node.getSession().getSessionId());
        request.setRequester(fds);
        request.setRequestMonitor(fds.getRequestMonitor());

        commandHelper(cs.getConnection(), request, waitForReturn);
    }
    
    /**
     * Only the first access's site and gateway go into the container, with no CM or FB, so one
     * request covers a whole site/gateway. The list must be non-empty, and the callback gets every
     * access so returned entries can be matched to them.
     */
    private void uploadCacheBatch(List accessList, boolean waitForReturn, int priority) throws CJException {
        AccessSpecifier access = (AccessSpecifier)accessList.get(0);
        CoreNode node = access.getOwner();
        ConnectionSession cs = ConnectionManager.connectTo(node);

        int site = access.getSite();
        int gateway = access.getGcm();
        if (trace.detail){
            trace.info("Upload CMnet in cache/batch mode for " + site + "," + gateway );
        }

        CMnetColorPrimeContainer container = new CMnetColorPrimeContainer(site, gateway);

        CMnetServiceRequest request = new CMnetServiceRequest(CMnetServiceRequest.TYPE_GETCOLORPRIME,
                  priority, container, new CMnetCacheCallback(node.getSession(), accessList));
        request.setGroupId(node.getSession().getSessionId());
        request.setRequester(fds);
        request.setRequestMonitor(fds.getRequestMonitor());

        commandHelper(cs.getConnection(), request, waitForReturn);
    }

    /**
     * PAR maps to a parameter upload, ISPC/OSPC to an o-space upload, and any other type to a
     * status upload. A caller-supplied monitor takes precedence over the session's default
     * monitor.
     */
    protected void uploadFileHelper(Connection conn, CMnetFileContainer container, CJServiceCallback callback, AccessType type, boolean waitForReturn, CJServiceRequestMonitor monitor, int priority) throws CJException{
        int requestType;
        if (type == AccessType.ACCESS_TYPE_PAR){
            requestType = CMnetServiceRequest.TYPE_UPLOAD_PARAMETER_VALUE;
        } else if ((type == AccessType.ACCESS_TYPE_ISPC) || (type == AccessType.ACCESS_TYPE_OSPC)){
            requestType = CMnetServiceRequest.TYPE_UPLOAD_OSPACE;
        } else {
            requestType = CMnetServiceRequest.TYPE_UPLOAD_STATUS_VALUE;
        }

        CMnetServiceRequest request = new CMnetServiceRequest(requestType, priority, container, callback);
        // The group id here comes from the field data session, whereas the other request builders
        // use the owning node's session.
        request.setGroupId(fds.getSession().getSessionId());
        request.setRequester(fds);
        
        if (monitor != null){
            request.setRequestMonitor(monitor);
        } else {
            request.setRequestMonitor(fds.getRequestMonitor());
        }

        commandHelper(conn, request, waitForReturn);
    }
}
