/*
 * Reads a compressed archive from a forward-only stream. During construction it reads the header,
 * the allocation table and then every entry, keeping each entry in a map keyed by name. The stream
 * cannot seek, so entries are read in table order, and getInputStream afterwards serves copies
 * from memory only. The stream stays open until close.
 */
package com.callazo.green.common.foundation.serialize;

import com.callazo.green.common.FileHelper;
import com.callazo.green.common.foundation.serialize.entries.CompressedArchiveTableEntry;
import com.callazo.green.common.foundation.serialize.entries.DataEntry;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class CompressedArchiveDataInputter extends AbstractCompressedArchiveDataInputter
{
    /**
     * Filled once during construction; if two entries share a name, the last one read is kept.
     */
    Map<String, DataEntry> dataEntries = new HashMap<>();
    private InputStream inputStream;

    public CompressedArchiveDataInputter(InputStream inputStream) throws IOException
    {
        this.inputStream = inputStream;
        this.dataSource = new DataSource() {

            public int read(byte[] bytes) throws IOException
            {
                // readFully either fills the whole array or throws EOFException when the stream
                // ends early.
                new DataInputStream(inputStream).readFully(bytes);
                return bytes.length;
            }

            // a plain stream cannot seek, so the data is read sequentially
            public int read(byte[] bytes, int offset, int length) throws IOException
            {
                return read(bytes);
            }
        };
        initialize();
    }

    void initialize() throws IOException
    {
        loadHeader();
        loadAllocationTable();
        // Runs last, reading entries in the order of tableEntries.
        loadAllEntries();
    }

    public EntryInputStreamInfo getInputStream(String entryName)
    {
        DataEntry entry = dataEntries.get(entryName);
        if (entry == null)
        {
            return null;
        }
        ByteArrayInputStream dataSource = new ByteArrayInputStream(entry.getBuffer());
        return new EntryInputStreamInfo(dataSource, entry.getBuffer().length);
    }

    public void close()
    {
        FileHelper.closeQuiet(inputStream);
    }

    protected void loadAllEntries() throws IOException
    {

        for (CompressedArchiveTableEntry archiveTableEntry : tableEntries)
        {
            dataEntries.put(archiveTableEntry.getName(), getDataEntry(archiveTableEntry));
        }
    }

    public Map<String,DataEntry> getDataEntries ()
    {
        // Returns the live map, so a change made by a caller is seen by getInputStream.
        return dataEntries;
    }

    @Override
    public boolean isValid()
    {
        return true;
    }

    @Override
    public boolean isEncrypted(String entryName) {
        return false;
    }

    @Override
    public boolean hasEncryptedEntries() {
        return false;
    }
}
