/*
 * Decodes one completed file-read reply into the cached values of several nodes, one per access
 * specifier in the list. For each specifier the shared buffer's read cursor is moved to that
 * specifier's offset, and the file coder reads its size bytes using its encoding. A failure
 * affects only the node it belongs to, so one bad entry does not stop the rest. A failed request
 * marks every owner node with the request's failure. A zombie session makes the whole callback do
 * nothing.
 */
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
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

import java.util.List;

public class UploadDeferredFileCallback implements CJServiceCallback
{

    /**
     * Logger
     */
    private static final CJTrace trace = new CJTrace(UploadDeferredFileCallback.class);

    /**
     * List of accessspecifiers to upload
     */
    List accessList;

    /**
     * Coder that understands the raw file buffer
     */
    FileCoder coder;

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
    public UploadDeferredFileCallback(CoreDataSession session, List accessList)
    {
        this.accessList = accessList;
        this.session = session;
        coder = FileCoder.getCoder();
    }


    /**
     * Process result of upload by decoding value and putting it in the cache.
     *
     * @param originalRequest request to upload property
     */
    public void serviceCompleted(CJServiceRequest originalRequest)
    {
        if (trace.detail) trace.info("UploadDeferredFileCallback result = " + originalRequest);

        try
        {
            // If the session is orphaned, this throws ZombieException, which the outer catch
            // swallows, so no node is touched.
            session.checkHealth();

            if (!originalRequest.failed())
            {
                FileContainer bcont = (FileContainer) originalRequest.getArgs();
                Buffer buf = bcont.getBuffer();

                // The early return also skips the dirty-data notification at the end of the
                // method.
                if (accessList.size() == 0)
                {
                    return;
                }

                for (int i = 0; i < accessList.size(); i++)
                {
                    AccessSpecifierImpl access = (AccessSpecifierImpl) accessList.get(i);
                    CoreNode node = access.getOwner();

                    int offset = access.getOffset();
                    int size = access.getSize();
                    Encoding encoding = access.getEncodingAsEnum();

                    // The timestamp is set before decoding, so a node whose decode fails still
                    // carries the time of this reply.
                    node.setTimestamp((int) (CJIO.currentTimeMillis() / 1000));

                    // Specifier offsets are absolute file offsets, while the buffer starts at the
                    // container's offset. For example, a container offset of 100 and a specifier
                    // offset of 140 put the cursor at 40.
                    int newreadcursor = offset - bcont.getOffset();
                    buf.setReadCursor(newreadcursor);

                    // This compares size with the bytes left after the cursor.
                    if (size > buf.getBufferSize())
                    {
                        if (trace.general)
                        {
                            trace.error("Returned buffer is too small, can not decode it.");
                        }
                        // Only this node is marked, and the loop goes on with the next specifier.
                        FieldDataSession.setErrorOnNode(node, new CJException("Buffer returned from module is too small."));
                    }
                    else
                    {

                        try
                        {
                            coder.readFile(node, buf, size, encoding);

                            if (trace.verbose) trace.info("Uploaded value for " + node);
                        }
                        catch (CJException e)
                        {
                            if (trace.general)
                            {
                                String msg = "Uploading " + node + "failed. ";
                                trace.error(msg + e);
                            }

                            // The exception is stored on the node rather than rethrown, so the
                            // remaining specifiers are still decoded.
                            FieldDataSession.setErrorOnNode(node, e);
                        }
                    }

                }
                if (trace.verbose) trace.info("Completed deferred callback.  Updated " + accessList.size() + " nodes.");
            }
            else
            {
                // Every owner gets the same failure object, because one failed request covers the
                // whole list.
                for (int i = 0; i < accessList.size(); i++)
                {
                    AccessSpecifier access = (AccessSpecifier) accessList.get(i);
                    CoreNode node = access.getOwner();
                    FieldDataSession.setErrorOnNode(node, originalRequest.getResultFailure());
                }
                if (trace.verbose)
                    trace.info("Completed deferred callback with error.  Updated " + accessList.size() + " nodes.");
            }

            // Notification runs once after either branch, so listeners see all updated or errored
            // nodes together.
            session.doTemporaryDirtyDataNotification();

        }
        catch (CoreDataSession.ZombieException v)
        {
            // just ignore - not interested.
        }
    }
}
