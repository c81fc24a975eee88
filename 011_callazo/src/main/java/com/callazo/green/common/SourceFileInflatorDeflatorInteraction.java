package com.callazo.green.common;

import java.io.File;

/**
 * The SourceFileInflatorDeflatorInteraction interface provides a means for a
 * SourceFileInflatorDeflator to send progress info to and get confirmation from a client.
 */
public interface SourceFileInflatorDeflatorInteraction {
    /**
     * Callbacks are made during inflate, deflate and lockFile. shouldOverwriteFile lets the client
     * refuse to overwrite an existing target.
     */
    void reportFileIsNotCorrectType(File targetFile);
    void reportFileSignatureIsInvalid(File targetFile);
    boolean shouldOverwriteFile(File targetFile);
    void reportUnknownError(Exception e);
}
