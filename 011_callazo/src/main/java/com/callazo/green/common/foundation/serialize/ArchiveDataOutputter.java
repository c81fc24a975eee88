/*
 * Writes an uncompressed archive. writeEntry only buffers each named byte array in memory and adds
 * to running totals. close then writes a 20-byte header, an allocation table of name, offset and
 * size records, and the entry bytes in insertion order. Offsets are known only once every entry
 * has been added, so nothing reaches the stream before close. close does not close the stream, so
 * the caller keeps that responsibility.
 */
package com.callazo.green.common.foundation.serialize;

import com.callazo.green.common.foundation.serialize.entries.ArchiveDataEntry;
import com.callazo.green.common.foundation.serialize.entries.ArchiveTableEntry;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ArchiveDataOutputter implements DataOutputter
{
    public static final int MAGIC_NUMBER = 0x99415243;
    public static final int VERSION_NUMBER = 1;
    public static final int HEADER_SIZE = 20;

    protected long archiveSize = HEADER_SIZE; // Includes header and table and data
    protected int tableSize = 0;

    protected List<ArchiveDataEntry> dataEntries = new ArrayList<ArchiveDataEntry>();
    protected List<ArchiveTableEntry> tableEntries = new ArrayList<ArchiveTableEntry>();

    protected OutputStream outputStream;

    public ArchiveDataOutputter(OutputStream outputStream)
    {
        this.outputStream = outputStream;
    }

    public void writeEntry(String name, byte[]  buffer) throws Exception
    {
        // For "a.xml" the record takes 4 + 5 + 16 = 25 bytes; the length is counted in encoded
        // bytes, as writeTable writes them, not in characters.
        int tableEntrySize = 4 + name.getBytes().length + 16; // bytes int nameLength + name + long entryOffset + long entrySize
        tableSize += tableEntrySize;
        archiveSize += tableEntrySize + buffer.length;

        dataEntries.add(new ArchiveDataEntry(name, buffer));
    }

    public void close() throws IOException
    {
        // Table entries must exist before writeTable runs, and header, table and data must follow
        // each other in the order the reader expects.
        createTableEntries();
        writeHeader();
        writeTable();
        writeData();
    }

    private void writeHeader() throws IOException
    {
        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);

        dataOutputStream.writeInt(MAGIC_NUMBER);
        dataOutputStream.writeInt(VERSION_NUMBER);
        dataOutputStream.writeLong(archiveSize);
        dataOutputStream.writeInt(tableSize);
        dataOutputStream.flush();
    }

    private void writeTable() throws IOException
    {
        ArchiveTableEntry entry;
        Iterator<ArchiveTableEntry> tableIterator = tableEntries.iterator();
        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);

        while (tableIterator.hasNext())
        {
            entry = tableIterator.next();
            dataOutputStream.writeInt(entry.getNameLength());
            dataOutputStream.write(entry.getName().getBytes());
            dataOutputStream.writeLong(entry.getEntryOffset());
            dataOutputStream.writeLong(entry.getEntrySize());
        }
        dataOutputStream.flush();
    }

    private void writeData() throws IOException
    {
        ArchiveDataEntry entry;
        for (ArchiveDataEntry dataEntry : dataEntries)
        {
            entry = dataEntry;
            outputStream.write(entry.getBuffer());
        }
    }

    private void createTableEntries()
    {
        // Data begins right after the header and table: with two 25-byte records the first entry
        // sits at 20 + 50 = 70, and each later entry follows the previous buffer.
        long dataOffset = HEADER_SIZE + tableSize;
        ArchiveTableEntry tableEntry;
        for (ArchiveDataEntry dataEntry : dataEntries)
        {
            tableEntry = new ArchiveTableEntry(dataEntry.getName(), dataEntry.getName().getBytes().length, dataOffset, dataEntry.getBuffer().length);
            tableEntries.add(tableEntry);
            dataOffset += dataEntry.getBuffer().length;
        }
    }

}
