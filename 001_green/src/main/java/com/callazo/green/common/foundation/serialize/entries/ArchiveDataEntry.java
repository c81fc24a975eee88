/*
 * Holds one named archive entry as an in-memory byte array. getSize reports the array's length, so
 * the buffer must not be null when it is called.
 */
package com.callazo.green.common.foundation.serialize.entries;

public class ArchiveDataEntry implements DataEntry {
    String name;
    byte[] buffer;

    public ArchiveDataEntry(String name, byte[] buffer) {
        this.name = name;
        this.buffer = buffer;
    }

    public String getName() {
        return name;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public long getSize() {
        return buffer.length;
    }
}
