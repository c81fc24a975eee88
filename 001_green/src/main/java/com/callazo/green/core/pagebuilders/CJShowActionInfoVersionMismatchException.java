/*
 * An exception that takes no arguments and always carries one fixed message, which says the
 * accessed file has major features this release does not support.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.CJException;

public class CJShowActionInfoVersionMismatchException extends CJException {
    public CJShowActionInfoVersionMismatchException() {
        super("File accessed contains major features that are not supported in this release. These features keep the page from rendering correctly.");
    }
}
