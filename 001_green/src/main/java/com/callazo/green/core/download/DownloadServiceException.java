/*
 * Checked download-service error whose message is prefixed with the class name.
 */
package com.callazo.green.core.download;

import com.callazo.green.common.CJException;

public class DownloadServiceException extends CJException {

    public DownloadServiceException(String errorMsg) {
        super("DownloadServiceException: " + errorMsg);
    }
}
