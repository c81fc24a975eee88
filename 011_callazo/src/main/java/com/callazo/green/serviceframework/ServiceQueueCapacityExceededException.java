package com.callazo.green.serviceframework;

import com.callazo.green.common.CJException;

/**
 * The request could not be added to the queue because it was full.
 * <p/>
 */
public class ServiceQueueCapacityExceededException extends CJException {

    /**
     * Checked, so putAsyncRequest must deal with a full queue explicitly; it catches this and
     * returns null.
     */
    public ServiceQueueCapacityExceededException(String msg) {
        super(msg);
    }
}
