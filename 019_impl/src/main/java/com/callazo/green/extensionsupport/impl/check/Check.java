package com.callazo.green.extensionsupport.impl.check;

import com.callazo.green.extensionsupport.impl.BaseExtensionImpl;

/**
 * Represents a specific check for an extension.
 */
public interface Check {
    /**
     * Signals a failed check by throwing; the exception message is the reason given for rejecting
     * the extension.
     */
    void performCheck(BaseExtensionImpl extension) throws Exception;
}
