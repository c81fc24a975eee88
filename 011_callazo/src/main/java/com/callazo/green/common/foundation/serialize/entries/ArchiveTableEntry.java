/*
 * Records one entry of an archive table, with its name, name length, offset and size, but holds
 * none of its data: getBuffer returns an empty array and getSize returns the recorded size.
 */
package com.callazo.green.common.foundation.serialize.entries;

public class ArchiveTableEntry implements DataEntry {
    /**
     * Package-private so subclasses in this package can overwrite values such as nameLength after
     * construction.
     */
    String name;
    int nameLength;
    long entryOffset;
    long entrySize;

    public ArchiveTableEntry(String name, int nameLength, long entryOffset, long entrySize)
    {
        this.name = name;
        this.nameLength = nameLength;
        this.entryOffset = entryOffset;
        this.entrySize = entrySize;
    }

    public String getName()
    {
        return name;
    }

    public int getNameLength()
    {
        return nameLength;
    }

    public long getEntryOffset()
    {
        return entryOffset;
    }

    public long getEntrySize()
    {
        return entrySize;
    }

    public int hashCode() {
        // Sums the numeric fields and truncates to int, e.g. length 5, offset 100 and size 20 give
        // 125; entries that are equal always share these numbers, so they share the hash.
        return (int)(nameLength + entryOffset + entrySize);
    }

    public boolean equals(Object obj) {
        if(obj instanceof ArchiveTableEntry) {
            ArchiveTableEntry other = (ArchiveTableEntry) obj;
            // Equality needs a non-null name on the other entry plus the same name, length, offset
            // and size.
            if(other.name != null && other.name.equals(name))
            {
                if(other.nameLength == nameLength)
                    if(other.entryOffset == entryOffset)
                        if(other.entrySize == entrySize) {
                            return true;
                        }
            }
        }
        return false;
    }

	@Override
	public byte[] getBuffer() {
		return new byte[0];
	}


	@Override
	public long getSize() {
		return this.entrySize;
	}
}
