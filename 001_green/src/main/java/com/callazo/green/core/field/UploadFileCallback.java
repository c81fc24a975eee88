package com.callazo.green.core.field;

import com.callazo.green.comm.Buffer;
import com.callazo.green.comm.FileContainer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.access.AccessSpecifierImpl;
import com.callazo.green.core.access.Encoding;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

/**
 * Callback for a single file read into one node's cache.
 */
public class UploadFileCallback implements CJServiceCallback
{

    /**
     * Logger
     */
    private static final CJTrace trace = new CJTrace(UploadFileCallback.class);

    /**
     * The node for which the upload request was performed
     */
    CoreNode node;


    /**
     * The session to which the node belongs
     */
    FieldDataSession fsession;

    /**
     * The file coder used to decode the uploaded data.
     */
    FileCoder coder;

    /**
     * Creates a callback that allows the value returned to be placed
     * in the correct cache.
     *
     * @param session FieldDataSession node belongs to
     * @param node    Node requested
     */
    public UploadFileCallback(FieldDataSession session, CoreNode node)
    {
        this.node = node;
        fsession = session;
        coder = FileCoder.getCoder();
    }


    /**
     * Process result of upload by decoding value and putting it in the cache.
     *
     * @param originalRequest request to upload property
     */
    public void serviceCompleted(CJServiceRequest originalRequest)
    {
        if (trace.verbose) trace.info("UploadFileCallback result = " + originalRequest);

        try
        {
            node.getSession().checkHealth();

            if (!originalRequest.failed())
            {

                FileContainer bcont = (FileContainer) originalRequest.getArgs();
                Buffer buf = bcont.getBuffer();
                AccessSpecifierImpl access = (AccessSpecifierImpl) node.getAccess();

                int offset = access.getOffset();
                int size = access.getSize();
                Encoding encoding = access.getEncodingAsEnum();
                // The decode uses the count of bytes actually read rather than the size requested,
                // so a short read decodes fewer bytes and only logs a warning.
                int bytesRead = bcont.getBytesRead();
                if (bytesRead != size && trace.general)
                {
                    trace.error("WARNING: bytes read not equal to size requested using size of " + bytesRead);
                }

                // The timestamp is set before decoding, so it is updated even if the decode then
                // fails.
                node.setTimestamp((int) (CJIO.currentTimeMillis() / 1000));

                try
                {
                    coder.readFile(node, buf, bytesRead, encoding);
                    if (trace.verbose) trace.info("uploaded " + node.getFullPath());
                }
                catch (CJException e)
                {
                    if (trace.general)
                    {
                        trace.error("Uploading " + node.getFullPath() + "failed. ", e);
                    }
                    FieldDataSession.setErrorOnNode(node, e);
                }

            }
            else
            {
                FieldDataSession.setErrorOnNode(node, originalRequest.getResultFailure());
            }
            // Listeners are notified on both the success and the failure paths; a ZombieException
            // skips this notification.
            node.getSession().doTemporaryDirtyDataNotification();

        }
        catch (CoreDataSession.ZombieException v)
        {
            // just ignore - not interested.
        }
    }
}
