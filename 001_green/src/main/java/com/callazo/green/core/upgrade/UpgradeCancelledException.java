/*
 * Runtime exception with the message "Cancelled", signalling that the upgrade was cancelled.
 */
package com.callazo.green.core.upgrade;

import com.callazo.green.common.CJRuntimeException;

public class UpgradeCancelledException extends CJRuntimeException {
    public UpgradeCancelledException() {
        super("Cancelled");
    }
}
