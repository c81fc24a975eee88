package com.callazo.green.core.field;

import com.callazo.green.comm.bacnet.protocol.ASNBuffer;
import com.callazo.green.comm.bacnet.protocol.BACnetException;
import com.callazo.green.comm.bacnet.service.BACnetContainer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

import java.util.List;

/**
 * Callback that uploads one array property; an index of -1 tries a whole-property read first, and
 * on an error response it falls back to reading the size at index 0 and then each element 1..size
 * in turn, one request per callback.
 */
public class UploadArrayPropertyCallback implements CJServiceCallback
{

    /**
     * Logger
     */
    private static final CJTrace trace = new CJTrace(UploadArrayPropertyCallback.class);

    /**
     * The node for which the upload request was performed
     */
    CoreNode node;

    /**
     * The session to which the node belongs
     */
    FieldDataSession fdsession;

    /**
     * The ASN coder used to decode the uploaded data.
     */
    ASNArrayCoder coder;

    /**
     * A list of the children of this node.
     */
    List children;

    /**
     * The index, 0 if the size needs to be determined,
     * 1 or larger for an array index
     */
    int index;

    /**
     * Size or array as reported by the device
     */
    int size;

    /**
     * Set to true if the callback processed a loop,
     * false if it processed a single index
     */
    boolean processingLoop = false;

    /**
     * The access specifier used to describe the data to be
     * retrieved...
     */
    AccessSpecifier access = null;

    /**
     * Set to true if the upload request should
     * be synchronous, false if asynchronous.
     */
    boolean waitForReturn = false;


    /**
     * Returns the size of the array in question, only meaningful
     * if itemNumber loop was processed
     *
     * @return size of array
     */
    int getSize()
    {
        return size;
    }

    /**
     * True if we are performing the deferred loop.
     *
     * @return true if we are processing the loop, false if we are processing a single value
     */
    boolean needToProcessLoop()
    {
        return processingLoop;
    }

    /**
     * Creates a callback for a property upload that allows the value returned to be placed in the correct cache.  If a
     * specific itemNumber is not specified, the upload will be a deferred and fire multiple (sequenced)
     * requests and update each cache as appropriate. Is synchronous if waitForReturn is true
     *
     * @param session       FieldDataSession node belongs to
     * @param node          Node requested
     * @param access        The access specifier
     * @param waitForReturn true if we should wait for return, false if async
     */
    public UploadArrayPropertyCallback(FieldDataSession session, CoreNode node, AccessSpecifier access, boolean waitForReturn)
    {
        this.node = node;
        this.waitForReturn = waitForReturn;
        this.access = access;
        fdsession = session;
        index = access.getIndex();
        // -1 marks the size as unknown; the loop test index <= size stays false until index 0 has
        // been decoded.
        size = -1;
        children = null;
        coder = (ASNArrayCoder) ASNArrayCoder.getCoder();
    }


    /**
     * Process result of upload by decoding value and putting it in the cache.
     *
     * @param originalRequest request to upload property
     */
    public void serviceCompleted(CJServiceRequest originalRequest)
    {
        if (trace.verbose) trace.info("UploadArrayPropertyCallback result = " + originalRequest);

        try
        {
            node.getSession().checkHealth();


            if (!originalRequest.failed())
            {
                // Process request
                BACnetContainer bcont = (BACnetContainer) originalRequest.getArgs();
                ASNBuffer buf = (ASNBuffer) bcont.getBuffer();

                try
                {
                    if (processingLoop)
                    {
                        // Index 0 returns the array length, not an element, so the size is read
                        // and the existing children are captured for the later trimming of extra
                        // nodes.
                        if (index == 0)
                        {
                            size = coder.decodeSize(node, buf);

                            children = node.getSortedChildren();
                        }
                        else
                        {
                            coder.decode(node, buf, index);
                        }
                        // The index is advanced and written back into the shared access specifier,
                        // so the next request asks for the following element.
                        index++;
                        access.setIndex(index);

                        // Each completed element fires the request for the next one, which chains
                        // the whole loop through this callback; in synchronous mode no follow-up
                        // request is issued here and the caller drives the loop.
                        if ((index <= size) && !waitForReturn)
                        {
                            final BACnetPropFieldAccess fieldAccess = (BACnetPropFieldAccess) fdsession.getFactory().getFieldAccess(access);
                            fieldAccess.uploadProperty(access, false, this, FieldPriority.DEFAULT.intValue());
                        }

                        // After the last element (for example size 3 leaves index 4), any children
                        // from position 3 on are deleted, so the node keeps only as many children
                        // as the device reports.
                        if (index > size)
                        {
                            // clean up any extra configurator nodes by deleting them....
                            node.setTimestamp((int)(CJIO.currentTimeMillis() / 1000));

                            // This is only reached once index 0 has been processed, so children
                            // has been set by then.
                            int position = size;
                            while (position < children.size())
                            {
                                final CoreNode extraChild = (CoreNode) children.get(position++);
                                extraChild.getSession().deleteWithTempNotification(extraChild);
                                extraChild.getSession().doTemporaryDirtyDataNotification();
                            }

                        }
                    }
                    else
                    {
                        // we processed a single itemNumber
                        coder.decode(node, buf, index);
                    }
                }
                catch (CJException e)
                {
                    if (trace.general)
                    {
                        String msg = "Decoding uploaded data for " + node + " failed. ";
                        trace.error(msg, e);
                    }

                    FieldDataSession.setErrorOnNode(node, e);
                }

            }
            else
            {
                // A failed whole-property read (index -1) that answers with a BACnet error
                // switches to the element-by-element loop, starting with a size request at index
                // 0; any other failure is recorded on the node.
                if (index == -1 && isErrorResponse(originalRequest))
                {
                    // This moves index from -1 to 0, matching the index written into the access
                    // specifier.
                    index++;
                    access.setIndex(0);
                    processingLoop = true;

                    if (!waitForReturn)
                    {
                        try
                        {
                            final BACnetPropFieldAccess fieldAccess = (BACnetPropFieldAccess) fdsession.getFactory().getFieldAccess(access);
                            fieldAccess.uploadProperty(access, false, this, FieldPriority.DEFAULT.intValue());
                        }
                        catch (CJException e)
                        {
                            final String msg = "Could not get list size. ";
                            if (trace.general)
                            {
                                trace.error(msg + node, e);
                            }
                            e.addInfo(msg);
                            FieldDataSession.setErrorOnNode(node, e);
                        }
                    }
                }
                else
                {
                    FieldDataSession.setErrorOnNode(node, originalRequest.getResultFailure());
                }
            }

            // Listeners are notified on every path that reaches this point, whether the result was
            // decoded or an error was recorded.
            node.getSession().doTemporaryDirtyDataNotification();
        }
        catch (CoreDataSession.ZombieException x)
        {
            // ignore this node - it is orphaned
        }
    }

    /**
     * Any BACnetException counts as an error response; other failure types do not start the loop.
     */
    boolean isErrorResponse(final CJServiceRequest req)
    {
        if (req.getResultFailure() instanceof BACnetException)
        {
            // todo: determine best way to decide whether or not this was an error response...
            return true;
        }
        return false;
    }


}
