/*
 * Extends InvalidGCPNodeException and passes the given reason to it unchanged.
 */
package com.callazo.green.core.pagebuilders;

public class CJMissingImageFileException extends InvalidGCPNodeException {
    public CJMissingImageFileException(String reason) {
        super(reason);
    }
}
