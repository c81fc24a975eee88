/*
 * Holds an entry's compressed bytes together with their uncompressed size, and reports that
 * uncompressed size from getSize instead of the buffer length.
 */
package com.callazo.green.common.foundation.serialize.entries;

public class CompressedArchiveDataEntry extends ArchiveDataEntry {

	long uncompressedSize;

	public CompressedArchiveDataEntry(String name, byte[] buffer, long uncompressedSize)
	{
		super(name, buffer);
		this.uncompressedSize = uncompressedSize;
	}
	
	public long getUncompressedSize() {
		return uncompressedSize;
	}

	@Override
	public long getSize() {
		return this.uncompressedSize;
	}	
}
