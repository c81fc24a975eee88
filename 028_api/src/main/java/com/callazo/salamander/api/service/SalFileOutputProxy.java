/*
 * Writes named byte entries to an output file; close() may throw IOException.
 */
package com.callazo.salamander.api.service;

import java.io.IOException;

public interface SalFileOutputProxy {
    void writeEntry(String resourceName, byte[] writeBuffer) throws Exception;

    void close() throws IOException;
} // SalFileOutputProxy //
