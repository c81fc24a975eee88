/*
 * Reads the uncompressed archive format written by ArchiveDataOutputter from a file opened for
 * random access. The constructor reads the 20-byte header and the allocation table once, keeping
 * each entry's offset and size in a map keyed by name. Entry bytes are read only when
 * getInputStream seeks to an entry and copies it into memory. The file stays open between calls,
 * so close must be called when the inputter is no longer needed.
 */
package com.callazo.green.common.foundation.serialize;

import com.callazo.green.common.FileHelper;
import com.callazo.green.common.foundation.serialize.entries.ArchiveDataEntry;
import com.callazo.green.common.foundation.serialize.entries.ArchiveTableEntry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ArchiveDataLazyInputter implements DataInputter
{
    private RandomAccessFile randomFile;
    /**
     * Filled by loadAllocationTable; a later record with the same name replaces an earlier one.
     */
    Map<String, ArchiveTableEntry> tableEntries = new HashMap<>();
    private int tableSize;
    int version;
    long archiveSize;

    public ArchiveDataLazyInputter(File inputFile) throws IOException
    {
        randomFile = new RandomAccessFile(inputFile, "r");
        // loadHeader must run first: it consumes the first 20 bytes and sets tableSize, which
        // loadAllocationTable needs to read the table that follows.
        loadHeader();
        loadAllocationTable();

    }

    /**
     * Returns null both for an unknown name and when reading fails; otherwise the stream wraps an
     * in-memory copy, and its size is that copy's length.
     */
    public EntryInputStreamInfo getInputStream(String entryName)
    {
        try
        {
            ArchiveTableEntry tableEntry = tableEntries.get(entryName);
            if (tableEntry == null)
            {
                return null; //no entry by that name
            }

            ArchiveDataEntry entry = getDataEntry(tableEntry);
            ByteArrayInputStream inputStream = new ByteArrayInputStream(entry.getBuffer());
            return new EntryInputStreamInfo(inputStream, entry.getBuffer().length);

        } catch (IOException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    private ArchiveDataEntry getDataEntry(ArchiveTableEntry tableEntry) throws IOException
    {
        byte[] entryBytes = new byte[(int) tableEntry.getEntrySize()];
        // Offsets are absolute from the start of the file, so the seek is correct wherever an
        // earlier call left the pointer.
        randomFile.seek(tableEntry.getEntryOffset());
        randomFile.read(entryBytes);

        return new ArchiveDataEntry(tableEntry.getName(), entryBytes);
    }

    private void loadHeader() throws IOException
    {
        // Big-endian header of 4 + 4 + 8 + 4 = 20 bytes: magic, version, archive size, table size.
        byte[] headerBytes = new byte[ArchiveDataOutputter.HEADER_SIZE];
        randomFile.read(headerBytes);
        ByteBuffer byteBuffer = ByteBuffer.wrap(headerBytes);

        int magicNumber = byteBuffer.getInt();
        if (magicNumber != ArchiveDataOutputter.MAGIC_NUMBER)
        {
            throw new IOException("Invalid File Format.");
        }

        version = byteBuffer.getInt();
        archiveSize = byteBuffer.getLong();
        tableSize = byteBuffer.getInt();
    }

    private void loadAllocationTable() throws IOException
    {
        byte[] tableBytes = new byte[tableSize];
        int numberOfBytesRead = 0;

        randomFile.read(tableBytes);
        ByteBuffer byteBuffer = ByteBuffer.wrap(tableBytes);
        // Each record is 4 + nameLength + 8 + 8 bytes; for the name "a.xml" (5 bytes) the counter
        // grows by 25, and the loop stops once it reaches tableSize.
        while(numberOfBytesRead < tableSize)
        {
            int nameLength = byteBuffer.getInt();
            numberOfBytesRead += 4;

            byte[] nameBytes = new byte[nameLength];
            byteBuffer.get(nameBytes);
            String entryName = new String(nameBytes);
            numberOfBytesRead += nameBytes.length;

            long entryOffset = byteBuffer.getLong();
            numberOfBytesRead += 8;

            long entrySize = byteBuffer.getLong();
            numberOfBytesRead += 8;

            tableEntries.put(entryName, new ArchiveTableEntry(entryName, nameLength, entryOffset, entrySize));
        }
    }

    public List<String> getEntryNames()
    {
        // Returns a new list in HashMap order, not archive order.
        return new ArrayList<>(tableEntries.keySet());
    }

    public boolean isValid()
    {
        return true;
    }

    public void close()
    {
        FileHelper.closeQuiet(randomFile);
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
