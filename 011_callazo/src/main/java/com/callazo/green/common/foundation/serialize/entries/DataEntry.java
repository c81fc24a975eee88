/*
 * Common view of an archive entry as a name, a byte buffer and a size that need not equal the
 * buffer length.
 */
package com.callazo.green.common.foundation.serialize.entries;

public interface DataEntry {
	public String getName();
	public byte[] getBuffer();
	public long getSize();
}
