/*
 * Table entry whose name is stored compressed: the constructor compresses the name's bytes,
 * records their uncompressed count and replaces the inherited nameLength with the compressed
 * length.
 */
package com.callazo.green.common.foundation.serialize.entries;

import com.callazo.green.common.foundation.serialize.SignedCompressedArchiveDataOutputter;

public class ExtendedCompressedArchiveTableEntry extends CompressedArchiveTableEntry {
    protected int uncompressedNameLength;
    protected byte[] nameBytes;

    public ExtendedCompressedArchiveTableEntry(String name, int uncompressedNameLength, long entryOffset, long entryCompressedSize, long entryUncompressedSize) throws Exception
    {
        super(name, uncompressedNameLength, entryOffset, entryCompressedSize, entryUncompressedSize);
        nameBytes = SignedCompressedArchiveDataOutputter.compressByteArray(name.getBytes());
        // Counts bytes in the platform default charset rather than characters, so a non-ASCII name
        // can be longer here than its character count.
        this.uncompressedNameLength = name.getBytes().length;
        // Overrides the value set by super, so getNameLength gives the length of nameBytes.
        nameLength = nameBytes.length;
    }

    public byte[] getNameBytes()
    {
        return nameBytes;
    }

    public int getUncompressedNameLength()
    {
        return uncompressedNameLength;
    }
}
