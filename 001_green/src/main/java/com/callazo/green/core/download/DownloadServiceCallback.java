/*
 * Reports the outcome of a finished download request to the user session. When downloads are
 * visible, a failure raises an error notice with summary and detail text, and a success whose
 * total attempt count is zero gets a summary notice. When downloads are not visible, only failures
 * are logged. The message text and the attempt count come from the request's results when it is a
 * DownloadServiceRequest; other request types get fallback values.
 */
package com.callazo.green.core.download;

import com.callazo.green.common.CJTrace;
import com.callazo.green.common.ErrorNumber;
import com.callazo.green.common.service.CJServiceCallback;
import com.callazo.green.common.service.CJServiceRequest;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.ui.UserSession;

public class DownloadServiceCallback implements CJServiceCallback {
    private static final CJTrace trace = new CJTrace(DownloadServiceCallback.class);

    /**
     * Session to notify; when it is null, serviceCompleted does nothing at all.
     */
    UserSession user;

    public DownloadServiceCallback(UserSession user) {
        this.user = user;
    }

    public void serviceCompleted(CJServiceRequest originalRequest) {
        if (trace.detail)
            trace.info("CJUserNotifyCallback serviceCompleted called " + originalRequest);

        if (user != null) {
            if (CoreProduct.doesHaveVisibleDownloads()) {
                if (originalRequest.failed()) {
                    user.notifyUserOfError(ErrorNumber.DOWNLOAD_FAILED, translateResults(originalRequest,false));
                } else {
                    // Only a success whose attempt count is exactly zero gets a notice. A
                    // non-download request returns -1 from getTotalAttempts, so it never gets one.
                    if(getTotalAttempts(originalRequest) == 0)
                        user.notifyUser(4901, translateResults(originalRequest,true));
                }
            }
            else {
                if (originalRequest.failed()) {
                    user.logError(ErrorNumber.DOWNLOAD_FAILED, translateResults(originalRequest,false), false);
                }
            }
        }
    }

    /**
     * Summary mode returns the summary only; otherwise the summary and the detail are joined with
     * a newline. Requests of any other type get a fixed pointer to the error log.
     */
    public String translateResults(CJServiceRequest originalRequest, boolean summary) {
        String msg;
        if (originalRequest instanceof DownloadServiceRequest) {
            if(summary)
                msg = ((DownloadServiceRequest) originalRequest).displaySummaryResults();
            else
                msg = ((DownloadServiceRequest) originalRequest).displaySummaryResults() + "\n" +
                ((DownloadServiceRequest) originalRequest).displayDetailResults();
        } else {
            msg = "See error log for additional information";
        }

        return msg;
    }

    public int getTotalAttempts(CJServiceRequest originalRequest) {
        if (originalRequest instanceof DownloadServiceRequest) {
            return ((DownloadServiceRequest) originalRequest).getTotalAttempts();
        }
        // -1 marks a request that is not a DownloadServiceRequest, so it can never match the zero
        // check in serviceCompleted.
        return -1;
    }
}
