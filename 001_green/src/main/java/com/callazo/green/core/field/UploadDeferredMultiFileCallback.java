package com.callazo.green.core.field;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.service.BACnetPTContainer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

import java.util.List;

/** callback to handle uploading multiple file objects to caches */
public class UploadDeferredMultiFileCallback implements CJServiceCallback
{
    /** Logger */
    private static final CJTrace trace = new CJTrace(UploadDeferredMultiFileCallback.class);

    /** List of accessspecifiers to upload */
    List accessList;

    /** Coder that understands the raw buffer from BACnet */
    MultiFileCoder coder;

    /** The session that the nodes belong to. */
    CoreDataSession session = null;

    /**
     * Create a callback to handle uploading data to caches.
     *
     * @param session the session that the nodes belong to
     * @param accessList List of the accessspecifiers to upload, assumed non-empty
     */
    public UploadDeferredMultiFileCallback(CoreDataSession session, List accessList)
    {
        this.accessList = accessList;
        this.session = session;
        coder = MultiFileCoder.getCoder();
    }

    /**
     * Process result of upload by decoding value and putting it in the cache.
     *
     * @param originalRequest request to upload property
     */
    public void serviceCompleted(CJServiceRequest originalRequest)
    {
        if (trace.detail) trace.info("UploadDeferredMultiFileCallback result = " + originalRequest);

        try
        {
            session.checkHealth();

            // When the request fails, every node in the list receives the same failure, and the
            // notification still runs afterwards.
            if(originalRequest.failed())
            {
                if (trace.verbose) trace.info("Completed deferred callback with error.  Updated " + accessList.size() + " nodes.");
                setErrorOnList(accessList, originalRequest.getResultFailure());
            }
            else
            {
                BACnetPTContainer bcont = (BACnetPTContainer) originalRequest.getArgs();
                Buffer buf = bcont.getBuffer();

                // With an empty list the method returns before the dirty-data notification.
                if (accessList.size() == 0) return;

                try
                {
                    // The coder decodes all entries from one buffer; if it throws, every node is
                    // marked with that error, even ones that may already have been updated.
                    coder.decode(accessList, (ASNBuffer) buf);
                }
                catch (CJException e)
                {
                    setErrorOnList(accessList, e);
                }

                if (trace.verbose) trace.info("Completed deferred callback.  Updated " + accessList.size() + " nodes.");
            }

            session.doTemporaryDirtyDataNotification();
        }
        catch (CoreDataSession.ZombieException v)
        {
            // just ignore - not interested.
        }
    }

    private void setErrorOnList(List accessList, CJException e)
    {
        for (int i = 0; i < accessList.size(); i++)
        {
            AccessSpecifier access = (AccessSpecifier) accessList.get(i);
            CoreNode node = access.getOwner();
            FieldDataSession.setErrorOnNode(node, e);
        }
    }
}
