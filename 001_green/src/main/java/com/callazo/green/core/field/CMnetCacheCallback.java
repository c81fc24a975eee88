/*
 * Handles the reply to a CMnet cache read, either for one node or for a batch of accesses. Each
 * instance is built in only one of the two modes, with the other reference null. In single mode it
 * stamps the node and decodes the cache buffer into it. In batch mode it decodes what it can and
 * sends the accesses left unsatisfied to a deferred cache upload through their field access.
 * Failures are recorded as errors on the node or list, and the session is then told that data
 * changed.
 */
package com.callazo.green.core.field;

import com.callazo.green.comm.cmnet.protocol.CMnetBuffer;
import com.callazo.green.comm.cmnet.service.CMnetColorPrimeContainer;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.access.CachedCmnetAccessMethod;
import com.callazo.green.core.data.AccessSpecifier;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;

import java.util.List;

public class CMnetCacheCallback implements CJServiceCallback
{
    private static final CJTrace trace = new CJTrace(CMnetCacheCallback.class);

    /**
     * In single mode node is set and accessList is null; batch mode is the reverse.
     * serviceCompleted picks its mode from whether accessList is null.
     */
    CoreNode node;
    CoreDataSession session;
    CMnetCacheCoder coder;
    List accessList;
    
    private CMnetCacheCallback(CoreDataSession session, CoreNode node, List accessList)
    {
        this.node = node;
        this.session = session;
        this.coder = CMnetCacheCoder.getCoder();

        this.accessList = accessList;
    }

    /**
     * For non-batched cache gets
     */
    public CMnetCacheCallback(CoreDataSession session, CoreNode node)
    {
        this(session, node, null);
    }

    /**
     * For batched cache gets
     */
    public CMnetCacheCallback(CoreDataSession session, List accessList)
    {
        this(session, null, accessList);
    }

    public void serviceCompleted(CJServiceRequest originalRequest)
    {
        if (trace.verbose)
            trace.info("CMnetCacheCallback result = " + originalRequest);
        try
        {
            // If the session has become a zombie, checkHealth throws, and the catch at the end
            // ends the callback without storing results or notifying.
            session.checkHealth();
            if (!originalRequest.failed())
            {
                CMnetColorPrimeContainer container = (CMnetColorPrimeContainer) originalRequest.getArgs();
                CMnetBuffer buffer = (CMnetBuffer) container.getBuffer();

                if (accessList == null)
                {
                    if (trace.verbose)
                        trace.info("Cache access callback for " + node.getFullPath());
                    AccessSpecifier access = node.getAccess();

                    // The color flag from the node's own cached access method selects how
                    // decodeCache reads the buffer.
                    boolean isColor = ((CachedCmnetAccessMethod) access.getAccessMethodSpec()).isColor();
                    // The timestamp is whole seconds since the epoch, cast to int, and it is set
                    // before decoding even if decoding then fails.
                    node.setTimestamp((int) (CJIO.currentTimeMillis() / 1000));   // set timestamp now

                    try
                    {
                        coder.decodeCache(node, buffer, isColor);
                    }
                    catch (CJException e)
                    {
                        if (trace.general)
                            trace.error("Cache access for " + node.getFullPath() + "had problem: ", e);
                        FieldDataSession.setErrorOnNode(node, e);
                    }
                }
                else
                {
                    if (trace.verbose)
                        trace.info("Batch cache access with list of size " + accessList.size());

                    // send the unsatisfied items back to the field access for a deferred upload
                    List unsatisfiedList = null;
                    try
                    {
                        // The accesses the buffer could not satisfy are returned here and
                        // re-requested below, using the field access chosen for the first access
                        // in the batch. That request is not batched, does not wait, and uses
                        // graphics priority.
                        unsatisfiedList = coder.decodeCacheBatch(accessList, buffer);

                        AccessSpecifier access = (AccessSpecifier) accessList.get(0);
                        session.getFieldDataSession().getFactory().getFieldAccess(access).
                                uploadCacheDeferred(unsatisfiedList, false, false, FieldPriority.GRAPHICS.intValue());
                    }
                    catch (CJException e)
                    {
                        if (trace.general)
                            trace.error("Cache access (batched) failed: ", e);
                        // If decodeCacheBatch itself threw, unsatisfiedList is still null and the
                        // whole batch is marked in error. If only the follow-up upload failed,
                        // just the unsatisfied accesses get the error.
                        if (unsatisfiedList != null)
                            FieldDataSession.setErrorOnList(unsatisfiedList, e);
                        else
                            FieldDataSession.setErrorOnList(accessList, e);
                    }

                }
            }
            else
            {
                // A failed request stores its failure on whichever target this instance was built
                // for.
                if (node != null)
                    FieldDataSession.setErrorOnNode(node, originalRequest.getResultFailure());
                else if (accessList != null)
                    FieldDataSession.setErrorOnList(accessList, originalRequest.getResultFailure());
            }

            // This runs after success and failure alike, so listeners see errors as well as new
            // values.
            session.doTemporaryDirtyDataNotification();
        }
        catch (CoreDataSession.ZombieException ignored)
        {
        }
    }
}
