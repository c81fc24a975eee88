/*
 * Adds the entry's uncompressed size to a data entry; getSize still reports the stored buffer's
 * length.
 */
package com.callazo.green.common.foundation.serialize.entries;

public class CompressedArchiveDataEntry extends ArchiveDataEntry {
    long uncompressedSize;

    public CompressedArchiveDataEntry(String name, byte[] buffer, long uncompressedSize) {
        super(name, buffer);
        this.uncompressedSize = uncompressedSize;
    }

    public long getUncompressedSize() {
        return uncompressedSize;
    }
}
