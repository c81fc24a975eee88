package com.callazo.green.common;

import java.util.zip.ZipException;

/**
 * A sub-class of ZipException that indicates that a requested entry was not found
 *
 * @see ZippedFile
 */
@SuppressWarnings({"UnusedDeclaration"})
public class ZipEntryNotFoundException extends ZipException {
    public ZipEntryNotFoundException() {
    }

    public ZipEntryNotFoundException(String s) {
        super(s);
    }
}
