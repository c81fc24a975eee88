/*
 * Checked error for a failed download task, optionally wrapping the underlying cause.
 */
package com.callazo.green.core.download;

import com.callazo.green.common.CJException;

public class DownloadTaskException extends CJException {

    public DownloadTaskException(String errorMsg) {
        super(errorMsg);
    }

    public DownloadTaskException(String msg, Throwable t) {
        super(msg, t);
    }

}
