/*
 * Declares what archive extractors offer: reading the table, version and size, copying entries
 * into files or byte arrays, and changing and saving an archive. An implementation may leave the
 * changing operations as no-ops, as CompressedArchiveDataExtractor does.
 */
package com.callazo.green.common.foundation.serialize;

import com.callazo.green.common.foundation.serialize.entries.DataEntry;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface DataExtractor
{
    public void open(File file) throws Exception;

    public void save(File file) throws Exception;

    public List<DataEntry> deleteEntries(List<DataEntry> dataEntries);

    public void overrideEntries(File[] newFiles, String relativePathPrefix, boolean encryptOnSave) throws IOException;

    public List getTableEntries();

    public int getArchiveVersion();

    public long getArchiveSize();

    public File dumpEntryToFile(String entryName, File destinationDirectory) throws Exception;

    public byte[] getDataEntryBytes(String entryName) throws Exception;

    public ExtendedDataInputter getDataInputter();

    public void dumpEntryToTempFile(String entryName, File temp) throws Exception;

    public boolean isEncrypted(String entryName);

    public boolean hasEncryptedEntries();
}
