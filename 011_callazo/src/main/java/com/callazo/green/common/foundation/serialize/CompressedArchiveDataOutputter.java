/*
 * Writes the compressed archive format. writeEntry deflates each byte array at once at best
 * compression and buffers the result with the original length. close writes a 20-byte header, an
 * allocation table and the compressed bytes in insertion order. Each table record holds the name
 * length, name, offset, compressed size and uncompressed size. close then flushes and closes the
 * stream and ignores any failure in that last step; errors while writing the header, table or data
 * are still thrown.
 */
package com.callazo.green.common.foundation.serialize;

import com.callazo.green.common.foundation.serialize.entries.ArchiveDataEntry;
import com.callazo.green.common.foundation.serialize.entries.CompressedArchiveDataEntry;
import com.callazo.green.common.foundation.serialize.entries.CompressedArchiveTableEntry;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.zip.Deflater;

public class CompressedArchiveDataOutputter implements DataOutputter
{
    /**
     * Differs from ArchiveDataOutputter.MAGIC_NUMBER, so the check in ArchiveDataLazyInputter
     * rejects these archives.
     */
    public static final int MAGIC_NUMBER = 0x99435243;
    public static final int VERSION_NUMBER = 1;
    public static final int HEADER_SIZE = 20;

    protected long archiveSize = HEADER_SIZE; // Includes header and table and data
    protected int tableSize = 0;

    protected List<CompressedArchiveDataEntry> dataEntries = new ArrayList<CompressedArchiveDataEntry>();
    protected List<CompressedArchiveTableEntry> tableEntries = new ArrayList<CompressedArchiveTableEntry>();

    protected OutputStream outputStream;

    public CompressedArchiveDataOutputter(OutputStream outputStream)
    {
        this.outputStream = outputStream;
    }

    public void close() throws IOException
    {
        // Offsets must be computed before the table is written, and the sections must appear in
        // this order.
        createTableEntries();
        writeHeader();
        writeTable();
        writeData();
        if (outputStream!=null)
        {
            try {
                outputStream.flush();
                outputStream.close();
            }
            catch(Exception ignore){}
        }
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
        CompressedArchiveTableEntry entry;
        Iterator<CompressedArchiveTableEntry> tableIterator = tableEntries.iterator();
        DataOutputStream dataOutputStream = new DataOutputStream(outputStream);

        while (tableIterator.hasNext())
        {
            entry = tableIterator.next();
            dataOutputStream.writeInt(entry.getNameLength());
            dataOutputStream.write(entry.getName().getBytes());
            dataOutputStream.writeLong(entry.getEntryOffset());
            dataOutputStream.writeLong(entry.getEntrySize());
            dataOutputStream.writeLong(entry.getUncompressedSize());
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
        // For entries named "a" and "bc" the records take 29 and 30 bytes, so the data begins at
        // 20 + 59 = 79.
        long dataOffset = HEADER_SIZE + tableSize;
        CompressedArchiveTableEntry tableEntry;
        for (CompressedArchiveDataEntry dataEntry : dataEntries)
        {
            tableEntry = new CompressedArchiveTableEntry(dataEntry.getName(), dataEntry.getName().getBytes().length, dataOffset, dataEntry.getBuffer().length, dataEntry.getSize());
            tableEntries.add(tableEntry);
            dataOffset += dataEntry.getBuffer().length;
        }
    }

    public void writeEntry(String name, byte[] bytesToCompress) throws Exception
    {
        //Set aside bytes in the table for the header data
        int tableEntrySize = 4 + name.getBytes().length + 8 + 8 + 8; // bytes int nameLength + name + long entryOffset + long entrySize + long unCompressedSize
        tableSize += tableEntrySize;

        // The buffer starts at the input length. For empty input it is zero-length, deflate
        // returns 0, and the loop grows it to 64 bytes before deflate can finish.
        byte[] tempByteArray = new byte[bytesToCompress.length];
        Deflater compresser = new Deflater(Deflater.BEST_COMPRESSION);
        compresser.setInput(bytesToCompress);
        compresser.finish();
        int compressedDataLength = compresser.deflate(tempByteArray);
        // grow the buffer when the compressed data is larger than the input
        while (!compresser.finished())
        {
            tempByteArray = Arrays.copyOf(tempByteArray, tempByteArray.length * 2 + 64);
            // Writing resumes at compressedDataLength in the newly added space, so earlier output
            // is kept; a 100-byte buffer grows to 100 * 2 + 64 = 264.
            compressedDataLength += compresser.deflate(tempByteArray, compressedDataLength, tempByteArray.length - compressedDataLength);
        }

        // Counts compressed bytes, because those are what writeData writes.
        archiveSize += tableEntrySize + compressedDataLength;

        // Keeps only the first compressedDataLength bytes and drops the unused tail of the working
        // buffer.
        ByteBuffer byteBuffer = ByteBuffer.wrap(tempByteArray);
        byte[] destination = new byte[compressedDataLength];
        byteBuffer.get(destination);

        // The original length is kept so the table can record the uncompressed size.
        dataEntries.add(new CompressedArchiveDataEntry(name, destination, bytesToCompress.length));
    }

    public static byte[] compressByteArray(byte[] arrayToCompress)
    {
        try
        {
            // Any exception from SignedCompressedArchiveDataOutputter is turned into a null
            // result.
            return SignedCompressedArchiveDataOutputter.compressByteArray(arrayToCompress);
        }
        catch(Exception e)
        {
            return null;
        }
    }

}
