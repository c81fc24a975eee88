package com.callazo.launcher;

import java.io.IOException;

/**
 * Interface for buffer for messages.
 */
public interface MessageBuffer {

    /**
     * Messages are delivered one character at a time, and an implementation may fail with
     * IOException.
     */
    public void append(final char ch) throws IOException;

}
