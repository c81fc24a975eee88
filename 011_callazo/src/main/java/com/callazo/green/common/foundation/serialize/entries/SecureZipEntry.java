package com.callazo.green.common.foundation.serialize.entries;

/**
 * One entry of a secure signed zip, holding its clear bytes.
 */
public class SecureZipEntry extends ArchiveDataEntry {
    /**
     * buffer holds the clear bytes of the entry, passed to ArchiveDataEntry.
     */
    public SecureZipEntry(String name, byte[] buffer) {
        super(name, buffer);
    }
}
