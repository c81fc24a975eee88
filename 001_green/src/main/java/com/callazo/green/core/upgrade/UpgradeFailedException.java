/*
 * Runtime exception signalling a failed upgrade, used to wrap reflection, task and executor
 * failures.
 */
package com.callazo.green.core.upgrade;

import com.callazo.green.common.CJRuntimeException;

public class UpgradeFailedException extends CJRuntimeException {
    public UpgradeFailedException(String msg) {
        super(msg);
    }

    public UpgradeFailedException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
