package com.callazo.green.common;

import java.io.File;

/**
 * Converts between source files on disk and compressed byte arrays that carry a header.
 * Unrecognized or invalid content is reported through the interaction callback rather than only
 * thrown.
 */
public interface SourceFileInflatorDeflator {
    /**
     * Called before inflate, so that an implementation can set up the state it needs for
     * inflating.
     */
    public void initializeForInflate() throws CJException;

    /**
     * Inflates (decompresses) a source file and writes the contents to the specified target File.
     *
     * @param sourceFileContents    the source file contents as a byte array, including header
     * @param target    File to which the inflated source file content should be written
     * @param interaction    caller gets feedback via this interface when file contents aren't recognized
     * @throws CJException if any unrecoverable errors were encountered
     */
    public void inflate(byte[] sourceFileContents, File target, SourceFileInflatorDeflatorInteraction interaction) throws CJException;

    /**
     * Performs any needed cleanup outside normal garbage collection.
     */
    public void shutdown();

    /**
     * Deflates (compresses) a source file. The resultant byte stream will include the header data.
     *
     * @param source    source file is compressed to a byte array, including header
     * @param interaction    caller gets feedback via this interface when file contents aren't recognized
     * @throws CJException if any unrecoverable errors were encountered
     *
     * @return    byte array with the compressed file contents, including necessary header
     */
    public byte[] deflate(File source, SourceFileInflatorDeflatorInteraction interaction) throws CJException;

    /**
     * Creates and returns a download signature for the given source file.
     *
     * @return    the signature as a String
     * @throws CJException if any problematic errors were encountered
     */
    public String getDownloadSignature(File source) throws CJException;

    /**
     * Attempts to lock the specified file.
     *
     * @return    whether the lock succeeded
     */
    public boolean lockFile(File file, SourceFileInflatorDeflatorInteraction interaction);
}
