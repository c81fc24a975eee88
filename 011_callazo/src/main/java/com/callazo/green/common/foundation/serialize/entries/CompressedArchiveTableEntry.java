/*
 * Adds the uncompressed size to a table entry; the inherited entrySize and getSize keep the size
 * given to the parent, so callers use getUncompressedSize for the expanded length.
 */
package com.callazo.green.common.foundation.serialize.entries;

public class CompressedArchiveTableEntry extends ArchiveTableEntry {
    long uncompressedSize;

    public CompressedArchiveTableEntry(String name, int nameLength, long entryOffset, long entrySize, long uncompressedSize)
    {
        super(name, nameLength, entryOffset, entrySize);
        this.uncompressedSize = uncompressedSize;
    }

    public long getUncompressedSize()
    {
        return uncompressedSize;
    }
}
