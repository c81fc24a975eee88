package com.callazo.green.comm;

/**
 * An interface for classes that contain file data.
 */
public interface FileContainer {
    /**
     * The buffer holding the file data; getOffset gives the starting point inside it.
     */
    Buffer getBuffer();

    int getOffset();

    /**
     * This method returns the number of bytes that were actually read from the
     * file.
     */
    int getBytesRead();
}
