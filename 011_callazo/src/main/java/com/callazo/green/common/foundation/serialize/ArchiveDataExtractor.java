/*
 * Extracts entries from an uncompressed archive by wrapping an ArchiveDataInputter, which reads
 * the whole archive into memory as it is constructed. Each read goes through getInputStream, which
 * returns an in-memory stream and its size. A private helper reads that many bytes and closes the
 * stream. The bytes are then returned directly or written to a file, and XML-like entries bound
 * for temp files are reparsed and rewritten first.
 */
package com.callazo.green.common.foundation.serialize;

import com.callazo.green.common.XMLUtility;
import com.callazo.green.common.foundation.serialize.entries.DataEntry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.jdom.Document;

/**
 * Class to extract data from an archive.
 */
public class ArchiveDataExtractor implements DataExtractor{
    private ArchiveDataInputter dataInputter;

    /**
     * Constructing reads and holds every entry, so a wrong magic number fails here with
     * IOException.
     */
    public ArchiveDataExtractor(InputStream inputStream) throws IOException{
	dataInputter = new ArchiveDataInputter(inputStream);
    }

    public void open(File file) throws Exception{

    }

    public void save(File file) throws Exception{

    }

    /**
     * Returns the inputter's own list, not a copy.
     */
    public List getTableEntries(){
	return dataInputter.tableEntries;
    }

    public ExtendedDataInputter getDataInputter() {
        return dataInputter;
    }

    public int getArchiveVersion(){
	return dataInputter.version;
    }

    public long getArchiveSize(){
	return dataInputter.archiveSize;
    }

    public List<DataEntry> deleteEntries(List<DataEntry> dataEntries){
	return null;
    }

    public void overrideEntries(File[] files, String entryPath, boolean encrypted) throws IOException{

    }


    @Override
	public void dumpEntryToTempFile(String entryName, File temp) throws Exception {
		// An unknown name gives null here, and the field access below then throws
		// NullPointerException.
		EntryInputStreamInfo entryInputStreamInfo = dataInputter.getInputStream(entryName);
        temp.getParentFile().mkdirs();
        FileOutputStream outputStream = new FileOutputStream(temp);
        // XML-based entries are reparsed and rewritten through XMLUtility; anything else is copied as is.
        if (entryName.endsWith(".xml") || entryName.endsWith(".cjv") || entryName.endsWith(".p")) {
            byte[] dataBytes = readInputStreamIntoByteArray(entryInputStreamInfo.inputStream, entryInputStreamInfo.size);
            try {
				Document doc = XMLUtility.loadDocument(new ByteArrayInputStream(dataBytes));
                XMLUtility.write(outputStream, doc);
            } catch (Exception e) {
                // A new FileOutputStream on the same file truncates whatever the failed rewrite
                // left, so the raw bytes replace it.
                outputStream.close();
                outputStream = new FileOutputStream(temp);
                outputStream.write(dataBytes);
            }

        } else
            writeEntry(entryInputStreamInfo, outputStream);
        // Closes whichever stream is current, the first one or the reopened one.
        outputStream.close();
    }

	@Override
	public boolean isEncrypted(String entryName) {
		return false;
	}

	@Override
	public boolean hasEncryptedEntries() {
		return false;
	}

    private void writeEntry(EntryInputStreamInfo entryInputStreamInfo, FileOutputStream outputStream) throws Exception{
	byte [] dataBytes = readInputStreamIntoByteArray(entryInputStreamInfo.inputStream, entryInputStreamInfo.size);
	outputStream.write(dataBytes);
    }

    /**
     * The entry name is used as a path relative to destinationDirectory, and any parent folders
     * are created.
     */
    public File dumpEntryToFile(String entryName, File destinationDirectory) throws Exception{
	EntryInputStreamInfo entryInputStreamInfo = dataInputter.getInputStream(entryName);
	byte[] dataBytes = readInputStreamIntoByteArray(entryInputStreamInfo.inputStream, entryInputStreamInfo.size);
	return writeByteArrayToFile(destinationDirectory, entryName, dataBytes);
    }

    private File writeByteArrayToFile(File dir, String name, byte[] buffer) throws Exception{
	File outFile = new File(dir, name);
	// Example: a dir of /out and a name of a/b.xml resolve to /out/a/b.xml, which starts with
	// /out/ and passes, while ../x resolves outside and throws. A null dir is measured against the
	// current directory.
	File baseDir = (dir == null ? new File("") : dir).getCanonicalFile();
	if (!outFile.getCanonicalPath().startsWith(baseDir.getPath() + File.separator))
	    throw new IOException("Entry is outside of the target directory: " + name);
	//noinspection ResultOfMethodCallIgnored
        outFile.getParentFile().mkdirs();
	FileOutputStream outputStream = new FileOutputStream(outFile);
	outputStream.write(buffer);
	outputStream.close();
	return outFile;
    }

    /**
     * Reads exactly the reported size with one read and closes the stream, so each
     * EntryInputStreamInfo serves only one read.
     */
    private byte[] readInputStreamIntoByteArray(InputStream inputStream, int length) throws Exception{
	byte[] buffer = new byte[length];
	//noinspection ResultOfMethodCallIgnored
	inputStream.read(buffer);
	inputStream.close();
	return buffer;
    }

    /**
     * Returns the stored bytes with no XML rewriting.
     */
    public byte[] getDataEntryBytes(String entryName) throws Exception{
	EntryInputStreamInfo entryInputStreamInfo = dataInputter.getInputStream(entryName);
	return readInputStreamIntoByteArray(entryInputStreamInfo.inputStream, entryInputStreamInfo.size);
    }



}
