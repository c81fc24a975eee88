/*
 * Turns a write on a "cleanup" handler attribute into a reload of autodeletion settings in one of
 * three services, deferred to the session commit. postWrite reads the argument (schedule, event or
 * trend, matched ignoring case) and queues the matching nested OnCommitHandler on the node's
 * session. Each task, when run at commit, calls the static reload of its service, so the reload is
 * tied to the commit rather than to the write itself. A null or unrecognised argument, or any
 * other key, queues nothing.
 */
package com.callazo.green.core.data.handler;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.event.CoreEventManager;
import com.callazo.green.core.event.CoreEventManagerException;
import com.callazo.green.core.services.DeleteExpiredSchedules;
import com.callazo.green.core.trend.TrendHistorianService;
import com.callazo.green.core.trend.TrendHistorianServiceException;

/**
 * Handler that makes schedules, events or trends reload their autodeletion information on commit.
 */
public class DeleteDataPostWriteHandler implements PostWriteHandler
{
    private static final CJTrace trace = new CJTrace(DeleteDataPostWriteHandler.class);

    public void postWrite(String handlerKey, CoreNode node, NodeAttribute na, String oldValue, String arg)
    {
        // Under HandlerManager the key passed here is "cleanup", since that is the only key mapped
        // to this class; the match ignores case.
        if (handlerKey.equalsIgnoreCase("cleanup"))
        {
            // figure out which type of data to delete
            if (arg != null)
            {
                if (arg.equalsIgnoreCase("schedule"))
                {
                    // handle insertion of schedule task
                    final DeleteScheduleOnCommitHandler handler = new DeleteScheduleOnCommitHandler();
                    // The session task list is checked by class before adding, so several
                    // schedule-setting writes in one session queue one reload rather than one per
                    // write.
                    if (!node.getSession().doesTaskListContain(DeleteScheduleOnCommitHandler.class))
                        node.getSession().addNewOnCommitTask(handler);
                }
                else if (arg.equalsIgnoreCase("event"))
                {
                    if (!node.getSession().doesTaskListContain(DeleteEventsOnCommitHandler.class))
                        node.getSession().addNewOnCommitTask(new DeleteEventsOnCommitHandler());
                }
                else if (arg.equalsIgnoreCase("trend"))
                {
                    if (!node.getSession().doesTaskListContain(DeleteTrendsOnCommitHandler.class))
                        node.getSession().addNewOnCommitTask(new DeleteTrendsOnCommitHandler());
                }
            }
        }
    }

    static class DeleteScheduleOnCommitHandler implements OnCommitHandler
    {
        public void doWork()
        {
            if (trace.verbose)
                trace.info("Notifying DeleteExpiredSchedules to reload autodeletion information.");

            // Unlike the event and trend tasks, this call declares no checked exception to handle.
            DeleteExpiredSchedules.reloadTime();
        }
    }

    static class DeleteEventsOnCommitHandler implements OnCommitHandler
    {
        public void doWork()
        {
            if (trace.verbose)
                trace.info("Notifying Event Manager to reload autodeletion information.");

            try
            {
                CoreEventManager.reloadAutoDelete();
            }
            catch (CoreEventManagerException ex)
            {
                // A failed reload is only written to the trace when tracing is on; nothing is
                // rethrown to the committing code.
                if (trace.on)
                    trace.error(ex.toString());
            }
        }
    }

    static class DeleteTrendsOnCommitHandler implements OnCommitHandler
    {
        public void doWork()
        {
            if (trace.verbose)
                trace.info("Notifying Trend Historian to reload autodeletion information.");

            try {
                TrendHistorianService.reloadAutoDelete();
            } catch (TrendHistorianServiceException ex) {
                if (trace.on)
                    trace.error(ex.toString());
            }
        }
    }

}
