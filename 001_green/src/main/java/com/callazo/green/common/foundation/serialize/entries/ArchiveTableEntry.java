/*
 * Describes where one named entry sits in an archive: its name, a name length, an offset and a
 * size, all set by the constructor and read through getters.
 */
package com.callazo.green.common.foundation.serialize.entries;

public class ArchiveTableEntry {
    String name;
    /**
     * The length is stored as passed to the constructor, not derived from name, so callers must
     * keep the two consistent.
     */
    int nameLength;
    long entryOffset;
    long entrySize;

    public ArchiveTableEntry(String name,int nameLength, long entryOffset, long entrySize) {
        this.name = name;
        this.nameLength = nameLength;
        this.entryOffset = entryOffset;
        this.entrySize = entrySize;
    }

    public String getName() {
        return name;
    }
    
    public int getNameLength() {
        return nameLength;
    }

    public long getEntryOffset() {
        return entryOffset;
    }

    public long getEntrySize() {
        return entrySize;
    }
}
