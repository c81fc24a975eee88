/*
 * Handles the result of writing a node's value to the field. On success, a momentary node clears
 * its temporary value if it was not uploaded. A momentary CMnet boolean that is currently true
 * also gets a timed event that later downloads the node again in its own session. Every successful
 * write then marks the node's download complete. On failure the node is marked for download again
 * when the request allows it and the node can be written, and the user is told the error number;
 * if the session is gone, the result is ignored.
 */
package com.callazo.green.core.field;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.common.CJException;
import com.callazo.green.common.CJTrace;
import com.callazo.green.common.TimedEvent;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.data.CoreBooleanNode;
import com.callazo.green.core.data.CoreDataSession;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.data.ServiceUserSession;
import com.callazo.green.core.main.Core;

public class DownloadServiceCallback implements CJServiceCallback
{
    private static final CJTrace trace = new CJTrace(DownloadServiceCallback.class);

    CoreNode node;

    /**
     * Schedules itself in the constructor, so creating it is enough. It keeps a path rather than a
     * node because run opens its own session and looks the node up afresh.
     */
    private static class MyTimedEvent extends TimedEvent
    {
        String nodeToReset;

        public MyTimedEvent(String path)
        {
            nodeToReset = path;
            int interval = Core.getIntProperty("cmnet.momentaryreset", 2000);
            // Integer division of a millisecond property: the default 2000 gives 2, and any value
            // under 1000 gives 0.
            schedule(interval / 1000);
        }

        public void run()
        {
            CoreDataSession session = null;
            try
            {
                session = CoreDataSession.open (new ServiceUserSession("MomentaryReset"), CoreDataSession.OPEN_USEFIELD);
                CoreNode myNode = session.getRoot().evalToNode(nodeToReset);
                session.getFieldDataSession().downloadNow(myNode);
            }
            catch (CJException ex)
            {
                if (trace.general)
                    trace.error("Can't reset our momentary value " + nodeToReset, ex);
            }
            finally
            {
                // Closed even when the path lookup or download fails.
                if (session != null) session.close();
            }
        }

        
        @Override
        public String getName()
        {
            return "Reset Momentary";
        }
    }

    public DownloadServiceCallback(CoreNode node)
    {
        this.node = node;
    }

    private final boolean needsCMnetMomentaryReset (CoreNode node)
    {
        // Requires "cmnet" after the first character of the access string and a boolean node; only
        // a currently true value asks for the reset, and a value that cannot be read counts as
        // false.
        if (node.getAccessString().indexOf("cmnet") > 0 && node instanceof CoreBooleanNode)
        {
            try {
                return ((CoreBooleanNode)node).getValue();
            }
            catch (CJDataValueException e)
            {
                ;
            }
        }
        return false;
    }

    public void serviceCompleted(CJServiceRequest originalRequest)
    {
        if (trace.verbose) trace.info("DownloadServiceCallback result = " + originalRequest);

        try {
            if (!originalRequest.failed())
            {
                if (node.getIsMomentary())
                {
                    /* ************************************************
                     * MOMENTARY LOGIC BLOCK
                     **************************************************/
                    // CMnet Momentary features need special handling to undo the momentary function.
                    if (needsCMnetMomentaryReset(node))
                        new MyTimedEvent(node.getFullPath());

                    // Clear the temporary value if it was not uploaded.
                    if (!node.getIsUploaded())
                        node.clearTempValueString(4);
                    /* ************************************************
                         * MOMENTARY LOGIC BLOCK end
                         **************************************************/
                    node.getSession().doTemporaryDirtyDataNotification();
                }
                if (trace.detail)
                    trace.info("Download complete for " + node);
                // Reached for every successful write, momentary or not.
                node.setValueDownloadComplete();

            }
            else
            {
                // On failure, mark the node for download again.
                if (trace.detail)
                    trace.info("Request failed so mark for download here. ");

                try
                {
                    // A request that opts out of auto-marking is only traced; the user is still
                    // notified below.
                    if (originalRequest.autoMark())
                    {
                        if (node != null && node.canWriteToField())
                            FieldUtility.markAndAddToDownload(node, 2);
                    }
                    else
                    {
                        if (trace.on)
                            trace.info("Request does not wish to be marked for download upon failure. ");
                    }
                }
                catch (CoreNotFoundException e)
                {
                    if (trace.general)
                        trace.error("can't lookup node "+node+" for canWriteToField state.", e);
                }

                CJException failure = originalRequest.getResultFailure();
                // The extra text goes onto the exception object; the user notification receives
                // only its error number and the request's string form.
                failure.addInfo("Failed to write \"" + node.getDisplayPath() +"\" to the field. ");

                node.getSession().getUserSession().notifyUserOfError(failure.getErrorNumber(), ""+originalRequest);

            }
        } catch (CoreDataSession.ZombieException ce) {
            // Ignore.
        }
    }

}
