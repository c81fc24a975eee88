package com.callazo.green.common.foundation.serialize;

import java.io.InputStream;

/**
 * A class to hold the InputStream as well as the size of the entry.
 */
public class EntryInputStreamInfo{

    public InputStream inputStream;
    /**
     * Number of bytes readers should take from inputStream for this entry.
     */
    public int size;

    public EntryInputStreamInfo(InputStream inputStream, int size){
        this.inputStream = inputStream;
        this.size = size;
    }
}
