/*
 * Reads a compressed archive from a file opened for random access. Construction loads only the
 * header and the allocation table; an entry's bytes are fetched when it is requested. If setup
 * fails, the constructor closes the file and rethrows; otherwise the file stays open until close.
 * Lookups scan the table list in order, so the first entry with a matching name is used.
 */
package com.callazo.green.common.foundation.serialize;

import com.callazo.green.common.FileHelper;
import com.callazo.green.common.foundation.serialize.entries.CompressedArchiveDataEntry;
import com.callazo.green.common.foundation.serialize.entries.CompressedArchiveTableEntry;
import com.callazo.green.common.foundation.serialize.entries.DataEntry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Map;

public class CompressedArchiveDataLazyInputter extends AbstractCompressedArchiveDataInputter
{
    private RandomAccessFile randomFile;

    public CompressedArchiveDataLazyInputter(File inputFile) throws IOException
    {
        try
        {
            this.randomFile = new RandomAccessFile(inputFile, "r");
            this.dataSource = new DataSource() {
                public int read(byte[] bytes) throws IOException
                {
                    return randomFile.read(bytes);
                }

                public int read(byte[] bytes, int offset, int length) throws IOException
                {
                    // The offset is an absolute file position, so each read starts at the given
                    // place whatever earlier reads did; the length argument is ignored.
                    randomFile.seek(offset);
                    return read(bytes);
                }
            };
            initialize();
        }
        catch(IOException e)
        {
            // randomFile is still null when opening the file itself failed, so only a file that
            // was opened gets closed before the exception is rethrown.
            if(randomFile!=null)
                randomFile.close();
            throw e;
        }
    }

    public void close()
    {
        FileHelper.closeQuiet(randomFile);
    }

    void initialize() throws IOException
    {
        loadHeader();
        loadAllocationTable();
    }

    public EntryInputStreamInfo getInputStream(String entryName)
    {
        try
        {
            CompressedArchiveTableEntry tableEntry = getEntryWithName(entryName);
            if (tableEntry == null)
            {
                return null; //no entry by that name
            }

            CompressedArchiveDataEntry entry = getDataEntry(tableEntry);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(entry.getBuffer());
            return new EntryInputStreamInfo(inputStream, entry.getBuffer().length);
        }
        catch (IOException e)
        {
            // A read error gives the same null as an unknown name, so the caller cannot tell the
            // two apart.
            return null;
        }
    }

    private CompressedArchiveTableEntry getEntryWithName(String name)
    {
        for(CompressedArchiveTableEntry entry : tableEntries)
        {
            if(name.equals(entry.getName()))
                return entry;
        }

        return null;
    }

    public Map<String, DataEntry> getDataEntries()
    {
         // Entries are not kept in memory here, so there is no map to return.
         return null;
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
