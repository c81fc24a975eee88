/*
 * Reads an uncompressed archive in one forward pass over a stream. The constructor reads the
 * header, then the entry table, then every entry body in table order, and keeps all bodies in a
 * map keyed by name. The order matters because the table's offsets are not consulted: each body is
 * taken from the bytes that directly follow the previous one. After construction, getInputStream
 * serves entries from memory, and close only releases the stream.
 */
package com.callazo.green.common.foundation.serialize;

import com.callazo.green.common.FileHelper;
import com.callazo.green.common.foundation.serialize.entries.ArchiveDataEntry;
import com.callazo.green.common.foundation.serialize.entries.ArchiveTableEntry;
import com.callazo.green.common.foundation.serialize.entries.DataEntry;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ArchiveDataInputter implements ExtendedDataInputter{
    protected InputStream inputStream;
    protected int tableSize;
    List<ArchiveTableEntry> tableEntries = new ArrayList<ArchiveTableEntry>();
    /**
     * Keyed by name, so a later entry with the same name replaces an earlier one.
     */
    Map<String, DataEntry> dataEntries = new HashMap<String, DataEntry>();
    int version;
    long archiveSize;

    public ArchiveDataInputter(InputStream inputStream) throws IOException{
	this.inputStream = inputStream;
	loadHeader();
	loadAllocationTable();
	loadAllEntries();
    }

    public EntryInputStreamInfo getInputStream(String entryName){
	DataEntry entry = dataEntries.get(entryName);
	// An unknown name gives null rather than an exception.
	if (entry == null) return null;
	ByteArrayInputStream inputStream = new ByteArrayInputStream(entry.getBuffer());
	return new EntryInputStreamInfo(inputStream, entry.getBuffer().length);
    }

    private void loadAllEntries() throws IOException{
	for(ArchiveTableEntry archiveTableEntry : tableEntries)
	    dataEntries.put(archiveTableEntry.getName(), getDataEntry(archiveTableEntry));
    }

    public List<String> getEntryNames(){
	// A fresh list over the map keys, so its order follows the HashMap, not the archive.
	return new LinkedList<String>(dataEntries.keySet());
    }

    public Map<String, DataEntry> getDataEntries(){
	return dataEntries;
    }

    protected ArchiveDataEntry getDataEntry(ArchiveTableEntry tableEntry) throws IOException{
	byte[] entryBytes = new byte[(int)tableEntry.getEntrySize()];
	// readFully blocks until the whole entry has arrived and throws EOFException if the stream
	// ends first, unlike the single reads used for the header and table.
	new DataInputStream(inputStream).readFully(entryBytes);
	return new ArchiveDataEntry(tableEntry.getName(), entryBytes);
    }

    private void loadHeader() throws IOException{
	// Same layout as the compressed header: an int magic number, an int version, a long archive
	// size and an int table size.
	byte[] headerBytes = new byte[ArchiveDataOutputter.HEADER_SIZE];
	inputStream.read(headerBytes);
	ByteBuffer byteBuffer = ByteBuffer.wrap(headerBytes);
	int magicNumber = byteBuffer.getInt();
	// Magic number identifying an uncompressed archive
	if (magicNumber != ArchiveDataOutputter.MAGIC_NUMBER) throw new IOException("Invalid File Format.");
	version = byteBuffer.getInt();
	archiveSize = byteBuffer.getLong();
	tableSize = byteBuffer.getInt();
    }

    private void loadAllocationTable() throws IOException{
	byte[] tableBytes = new byte[tableSize];
	int numberOfBytesRead = 0;
	// The table comes from the bytes straight after the header.
	inputStream.read(tableBytes);
	ByteBuffer byteBuffer = ByteBuffer.wrap(tableBytes);
	// Records here hold an int name length, the name, and two longs for offset and size, which is
	// 20 bytes plus the name: a 5-byte name takes 25 bytes.
	while (numberOfBytesRead < tableSize){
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
	    tableEntries.add(new ArchiveTableEntry(entryName, nameLength, entryOffset, entrySize));
	}
    }

	@Override
	public boolean isValid() {
		return true;
	}

	@Override
	public void close() {
		// Closes the stream quietly; every entry is already in memory, so getInputStream still
		// works afterwards.
		FileHelper.closeQuiet(inputStream);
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
