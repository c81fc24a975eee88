package com.callazo.green.common;

import java.util.zip.ZipException;

/**
 * Exception is thrown to indicate that a zip file has found to be invalid.
 * Examples of invalid files are those that have invalid checksums (CRC) to ones that may be corrupt.
 *
 * @see com.callazo.green.common.ZippedFile
 */
@SuppressWarnings({"UnusedDeclaration"})
public class ZipFileInvalidException extends ZipException {
    /**
     * @see java.util.zip.ZipException#ZipException()
     */
    public ZipFileInvalidException() {
    }

    /**
     * @see java.util.zip.ZipException#ZipException(java.lang.String)
     */
    public ZipFileInvalidException(String s) {
        super(s);
    }
}
