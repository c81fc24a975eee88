package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.service.BACnetContainer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

/**
 * Callback for a single BACnet property read, decoded into one node's cache.
 */
public class UploadPropertyCallback implements CJServiceCallback
{

    /**
     * Logger
     */
    private static final CJTrace trace = new CJTrace(UploadPropertyCallback.class);

    /**
     * The node for which the upload request was performed
     */
    CoreNode node;


    /**
     * The session to which the node belongs
     */
    FieldDataSession session;

    /**
     * The ASN coder used to decode the uploaded data.
     */
    ASNCoder coder;


    /**
     * Creates a callback that allows the value returned to be placed
     * in the correct cache.
     *
     * @param session FieldDataSession node belongs to
     * @param node    Node requested
     */
    public UploadPropertyCallback(FieldDataSession session, CoreNode node)
    {
        this.node = node;
        this.session = session;
        coder = ASNCoder.getCoder();
    }


    /**
     * Process result of upload by decoding value and putting it in the cache.
     *
     * @param originalRequest request to upload property
     */
    public void serviceCompleted(CJServiceRequest originalRequest)
    {
        if (trace.verbose) trace.info("UploadPropertyCallback result = " + originalRequest);

        try
        {
            node.getSession().checkHealth();

            if (!originalRequest.failed())
            {
                BACnetContainer bcont = (BACnetContainer) originalRequest.getArgs();
                ASNBuffer buf = (ASNBuffer) bcont.getBuffer();

                try
                {
                    // The timestamp is set before decoding, so a decode failure still leaves the
                    // node stamped with the current time along with the error.
                    node.setTimestamp((int) (CJIO.currentTimeMillis() / 1000));
                    coder.decode(node, buf);
                }
                catch (CJException e)
                {
                    if (trace.general)
                    {
                        String msg = "Decoding uploaded data for " + node + " had problem: ";
                        trace.error(msg, e);
                    }

                    FieldDataSession.setErrorOnNode(node, e);
                }

            }
            else
            {
                FieldDataSession.setErrorOnNode(node, originalRequest.getResultFailure());
            }
            // Listeners are notified on both the success and the failure paths.
            node.getSession().doTemporaryDirtyDataNotification();
        }
        catch (CoreDataSession.ZombieException v)
        {
            // just ignore as don't care about it.
        }
    }
}
