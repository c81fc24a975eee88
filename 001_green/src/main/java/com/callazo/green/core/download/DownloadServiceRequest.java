/*
 * Download service request that carries a Results object and answers result text and attempt
 * counts from it, with fallbacks when no results are attached.
 */
package com.callazo.green.core.download;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;

public class DownloadServiceRequest extends CJServiceRequest {

    Results results;

    public static final int TYPE_TASKS = 100;
    public static final int TYPE_MARKNODE = 102;

    public DownloadServiceRequest(int serviceType, int priority, Object args, CJServiceCallback callback) {
        super(serviceType, priority, args, callback);
        // A task-type request must carry its arguments in a DownloadTaskContainer, and anything
        // else throws at construction. Other service types are not checked.
        if (serviceType == TYPE_TASKS) {
            if (!(args instanceof DownloadTaskContainer))
                throw new CJRuntimeException("User must place args in a container now.  Programming error please fix!");
        }
    }

    public String displaySummaryResults() {


        // Both display methods return "no results." until results is set.
        if (results != null) {
            return this.results.displaySummaryResults();
        }

        return "no results.";

    }

    public String displayDetailResults() {


        if (results != null) {
            return results.displayDetailResults();
        }

        return "no results.";

    }

    public int getTotalAttempts() {

        // -1 when no results are attached.
        return results == null ? -1 : results.getTotalAttempts();

    }
}
