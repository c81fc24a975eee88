/*
 * Holds the shared reading logic for compressed archives that come through a DataSource.
 * loadHeader reads a fixed header and checks its magic number. It also sets tableSize, so it must
 * run before loadAllocationTable, which reads the entry records into tableEntries. getDataEntry
 * then reads one entry's bytes by its table offset and inflates them to the recorded uncompressed
 * size. The static helpers inflate arbitrary byte arrays and write a directory's XML files into a
 * DataOutputter. Every read adds its byte count to one static counter.
 */
package com.callazo.green.common.foundation.serialize;

import com.callazo.green.common.foundation.serialize.entries.CompressedArchiveDataEntry;
import com.callazo.green.common.foundation.serialize.entries.CompressedArchiveTableEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public abstract class AbstractCompressedArchiveDataInputter implements ExtendedDataInputter{
    protected DataSource dataSource;
    protected int tableSize;
    /**
     * Filled in table order by loadAllocationTable; getEntryNames keeps this order and any
     * duplicate names.
     */
    List<CompressedArchiveTableEntry> tableEntries = new ArrayList<CompressedArchiveTableEntry>();
    int version;
    long archiveSize;


    /**
     * Static, so the count is summed across every instance in the JVM.
     */
    static int TOTAL = 0;
    abstract void initialize() throws IOException;

    public abstract EntryInputStreamInfo getInputStream(String entryName);

    public List<String> getEntryNames(){
	List<String> entryNames = new ArrayList<String>();
	for (CompressedArchiveTableEntry tableEntry : tableEntries)
	    entryNames.add(tableEntry.getName());
	return entryNames;
    }

    protected void loadHeader() throws IOException{
	// The header holds an int magic number, an int version, a long archive size and an int table
	// size, read big-endian because that is the ByteBuffer default.
	byte[] headerBytes = new byte[CompressedArchiveDataOutputter.HEADER_SIZE];
	TOTAL += dataSource.read(headerBytes);
	ByteBuffer byteBuffer = ByteBuffer.wrap(headerBytes);
	int magicNumber = byteBuffer.getInt();
	// Magic number identifying a compressed archive
	if (magicNumber != CompressedArchiveDataOutputter.MAGIC_NUMBER) throw new IOException("Invalid File Format.");
	version = byteBuffer.getInt();
	archiveSize = byteBuffer.getLong();
	tableSize = byteBuffer.getInt();
    }

    protected void loadAllocationTable() throws IOException{
	// Each record is an int name length, the name bytes, then three longs: the offset, the
	// compressed size and the uncompressed size. That makes 28 bytes plus the name, so a 10-byte
	// name gives a 38-byte record.
	byte[] tableBytes = new byte[tableSize];
	int numberOfBytesRead = 0;
	TOTAL += dataSource.read(tableBytes);
	ByteBuffer byteBuffer = ByteBuffer.wrap(tableBytes);
	// The loop ends once the counted bytes reach tableSize; a table that does not end on a record
	// boundary makes the next get throw BufferUnderflowException.
	while (numberOfBytesRead < tableSize){
	    int nameLength = byteBuffer.getInt();
	    numberOfBytesRead += 4;
	    byte[] nameBytes = new byte[nameLength];
	    byteBuffer.get(nameBytes);
	    // Decoded with the platform default charset.
	    String entryName = new String(nameBytes);
	    numberOfBytesRead += nameBytes.length;
	    long entryOffset = byteBuffer.getLong();
	    numberOfBytesRead += 8;
	    long compressedSize = byteBuffer.getLong();
	    numberOfBytesRead += 8;
	    long uncompressedSize = byteBuffer.getLong();
	    numberOfBytesRead += 8;
	    tableEntries.add(new CompressedArchiveTableEntry(entryName, nameLength, entryOffset, compressedSize, uncompressedSize));
	}
    }

    public int getTotalBytesRead(){
	return TOTAL;
    }

    protected CompressedArchiveDataEntry getDataEntry(CompressedArchiveTableEntry tableEntry) throws IOException{
	try {
	    // Offset and size are narrowed to int so the whole entry fits in one array.
	    int offset = (int) tableEntry.getEntryOffset();
	    int entrySize = (int) tableEntry.getEntrySize();
	    byte[] entryBytes = new byte[entrySize];
	    TOTAL += dataSource.read(entryBytes, offset, entrySize);

	    Inflater decompresser = new Inflater();
	    decompresser.setInput(entryBytes);

	    int uncompressedSize = (int)tableEntry.getUncompressedSize();
	    // The output array is sized from the table and filled by one inflate call; if fewer bytes
	    // come out, the rest stay zero.
	    byte[] result = new byte[uncompressedSize];
	    try{
		decompresser.inflate(result);
	    }catch(DataFormatException e){
		e.printStackTrace();
		throw new IOException("Error uncompressing data entry \\n" + e.getMessage());
	    }

	    // Frees the inflater's native memory.
	    decompresser.end();
	    return new CompressedArchiveDataEntry(tableEntry.getName(), result, uncompressedSize);
	} catch (Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }

    /**
     * Inflates without knowing the result size by draining 1024-byte chunks until the stream is
     * finished. The loop also stops when a call yields nothing while input or a preset dictionary
     * is needed, so truncated input returns what was inflated so far instead of looping forever.
     */
    public static byte[] decompressByteArray(byte[] arrayToDecompress) throws IOException{
	Inflater decompresser = new Inflater();
	decompresser.setInput(arrayToDecompress);
	ByteArrayOutputStream outputStream = new ByteArrayOutputStream(arrayToDecompress.length);
	byte[] buffer = new byte[1024];
	try{
	    while (!decompresser.finished()){
		int count = decompresser.inflate(buffer);
		if (count == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) break;
		outputStream.write(buffer, 0, count);
	    }
	}catch(DataFormatException e){
	    e.printStackTrace();
	    throw new IOException("Error uncompressing data entry \\n" + e.getMessage());
	}
	decompresser.end();
	return outputStream.toByteArray();
    }

    /**
     * One inflate call fills a buffer of the given size, and the result is trimmed to the bytes
     * actually produced: with size 100 and 60 bytes inflated, 60 bytes come back. Output past size
     * is dropped.
     */
    public static byte[] decompressByteArray(byte[] arrayToDecompress, int size) throws IOException {

	byte[] decompressedBytes = new byte[size];
	Inflater decompresser = new Inflater();
	decompresser.setInput(arrayToDecompress);

        int uncompressedSize;
        try{
            uncompressedSize = decompresser.inflate(decompressedBytes);
        }catch(DataFormatException e){
            e.printStackTrace();
            throw new IOException("Error uncompressing data entry \\n" + e.getMessage());
        }

        decompresser.end();
        ByteBuffer byteBuffer = ByteBuffer.wrap(decompressedBytes);
        byte[] destination = new byte[uncompressedSize];
        byteBuffer.get(destination);
        return destination;
    }

    /**
     * Only top-level, non-hidden files ending in .xml, in any case, are added under their bare
     * names; subdirectories are skipped. A null listing, such as for a plain file, adds nothing.
     */
    public static void addDirectoryContents(File directory, DataOutputter dataOutputter, List<String> fileNames){
        File[] files = directory.listFiles();
        if (files == null) return;

        for(File file : files){
            if (file.isFile() && !file.isHidden() && file.getName().toLowerCase().endsWith(".xml")){
                String entryName = file.getName();
                addFileContents(file, entryName, dataOutputter);
                fileNames.add(entryName);
            }
        }
    }

    /**
     * Failures are printed and swallowed, and addDirectoryContents still records the name in
     * fileNames.
     */
    public static void addFileContents(File file, String entryName, DataOutputter dataOutputter){
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            dataOutputter.writeEntry(entryName, readInputStreamIntoByteArray(fileInputStream, (int)file.length()));
            fileInputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The buffer is sized by the caller's length and filled by one read, and the stream is closed
     * here.
     */
    private static byte[] readInputStreamIntoByteArray(InputStream inputStream, int length) throws Exception{
	byte[] buffer = new byte[length];
	//noinspection ResultOfMethodCallIgnored
	inputStream.read(buffer);
	inputStream.close();
	return buffer;
    }

    /**
     * Byte source that subclasses supply; the three-argument form is the one getDataEntry uses
     * with an entry's table offset.
     */
    public interface DataSource{
	int read(byte[] buffer) throws IOException;
	int read(byte[] buffer, int offset, int length) throws IOException;
    }

}
