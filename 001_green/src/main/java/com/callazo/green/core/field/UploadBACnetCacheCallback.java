package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.service.BACnetPTContainer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

import java.util.Iterator;
import java.util.List;

/**
 * Callback for a bulk BACnet upload that decodes several access specifiers from one buffer and
 * retries, one at a time, any the bulk reply left unsatisfied.
 */
public class UploadBACnetCacheCallback implements CJServiceCallback
{

    /**
     * Logger
     */
    private static final CJTrace trace = new CJTrace(UploadBACnetCacheCallback.class);

    /**
     * List of accessspecifiers to upload
     */
    List accessList;

    /**
     * Coder that understands the raw buffer from BACnet
     */
    ASNCacheCoder coder;

    /**
     * The session that the nodes belong to.
     */
    CoreDataSession session = null;

    /**
     * Create a callback to handle uploading data to caches.
     *
     * @param session    The session that the nodes belong to
     * @param accessList List of the accessspecifiers to upload, assumed non-empty
     */
    public UploadBACnetCacheCallback(CoreDataSession session, List accessList)
    {
        this.accessList = accessList;
        this.session = session;
        coder = ASNCacheCoder.getCoder();
    }


    /**
     * Process result of upload by decoding value and putting it in the cache.
     *
     * @param originalRequest request to upload property
     */
    public void serviceCompleted(CJServiceRequest originalRequest)
    {
        if (trace.detail) trace.info("UploadBACnetCacheCallback result = " + originalRequest);

        try
        {
            // The session may be null for the health check, and the retry and notification
            // further down test for it as well.
            if (session != null)
            {
                session.checkHealth();
            }

            if (!originalRequest.failed())
            {
                BACnetPTContainer bcont = (BACnetPTContainer) originalRequest.getArgs();
                ASNBuffer buf = (ASNBuffer) bcont.getBuffer();


                // With an empty list nothing is decoded, and the dirty-data notification is
                // skipped as well.
                if (accessList.size() == 0)
                {
                    return;
                }

                List unsatisfiedList = null;
                try
                {
                    unsatisfiedList = coder.decode(accessList, buf);
                    if (session != null)
                    {
                        getUnsatisfiedList(unsatisfiedList);
                    }
                }
                catch (CJException e)
                {

                    // If decoding succeeded but a retry then threw, only the unsatisfied entries
                    // get the error; if decode itself threw, every entry does.
                    if (unsatisfiedList != null)
                    {
                        FieldDataSession.setErrorOnList(unsatisfiedList, e);
                    }
                    else
                    {
                        FieldDataSession.setErrorOnList(accessList, e);
                    }
                }

            }
            else
            {
                FieldDataSession.setErrorOnList(accessList, originalRequest.getResultFailure());
            }
            if (session != null)
            {
                session.doTemporaryDirtyDataNotification();
            }

        }
        catch (CoreDataSession.ZombieException v)
        {
            //  don't care
        }
    }

    /**
     * Attempts to read the nodes in the unsatisfied list individually.  This method is for cases where
     * some of the requested objects can not be uploaded.
     *
     * @param unsatisfiedList access specifiers that were not satisfied by the bulk upload
     */
    private void getUnsatisfiedList(List unsatisfiedList) throws CJException
    {
        AccessSpecifier access;
        CoreNode owner;
        FieldDataSession fds;

        for (Iterator iter = unsatisfiedList.iterator(); iter.hasNext();)
        {
            access = (AccessSpecifier) iter.next();
            fds = session.getFieldDataSession();
            owner = access.getOwner();
            if (owner.canReadFromField())
            {
                fds.getFactory().getFieldAccess(access).upload(access, false, null, FieldPriority.DEFAULT.intValue());
            }
            else
            {
                FieldDataSession.setErrorOnNode(owner, new CJException("Cannot read - device needs download."));
            }
        }
    }
}
