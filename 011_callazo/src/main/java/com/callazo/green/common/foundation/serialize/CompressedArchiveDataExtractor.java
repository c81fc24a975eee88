/*
 * Offers a compressed archive read from a stream through the DataExtractor interface by delegating
 * to CompressedArchiveDataInputter, which reads every entry when it is constructed. The read
 * methods copy an entry's bytes out of that inputter and either write them to a file or return
 * them. open, save and overrideEntries do nothing. deleteEntries returns null.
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

public class CompressedArchiveDataExtractor implements DataExtractor
{
    private CompressedArchiveDataInputter dataInputter;

    public CompressedArchiveDataExtractor(InputStream inputStream) throws IOException
    {
        dataInputter = new CompressedArchiveDataInputter(inputStream);
    }

    @SuppressWarnings("unchecked")
	public List getTableEntries()
    {
        // Returns the inputter's own list, so a caller that changes it changes the inputter's
        // table.
        return dataInputter.tableEntries;
    }

    public int getArchiveVersion()
    {
        return dataInputter.version;
    }

    public long getArchiveSize()
    {
        return dataInputter.archiveSize;
    }

    public File dumpEntryToFile(String entryName, File destinationDirectory) throws Exception
    {
        // For an unknown name getInputStream returns null, and the next line then throws a
        // NullPointerException.
        EntryInputStreamInfo entryInputStreamInfo = dataInputter.getInputStream(entryName);
        byte[] dataBytes = readInputStreamIntoByteArray(entryInputStreamInfo.inputStream, entryInputStreamInfo.size);

        return writeByteArrayToFile(destinationDirectory, entryName, dataBytes);
    }

    private File writeByteArrayToFile(File dir, String name, byte[] buffer) throws Exception
    {
        File outFile = new File(dir, name);
        // Canonical paths stop names such as "../x" from resolving outside the directory; the
        // trailing separator keeps "/out2" from passing as inside "/out".
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator))
        {
            dirPath += File.separator;
        }
        if (!outFile.getCanonicalPath().startsWith(dirPath))
        {
            throw new IOException("Entry is outside of the destination directory: " + name);
        }
        // Creates any subdirectories implied by the entry name.
        outFile.getParentFile().mkdirs();
        FileOutputStream outputStream = new FileOutputStream(outFile);
        outputStream.write(buffer);
        outputStream.close();

        return outFile;
    }

    private byte[] readInputStreamIntoByteArray(InputStream inputStream, int length) throws Exception
    {
        byte[] buffer = new byte[length];

        // A single read is enough because the inputter returns ByteArrayInputStreams, which
        // deliver all requested bytes in one call.
        inputStream.read(buffer);
        inputStream.close();
        return buffer;
    }

    public byte[] getDataEntryBytes(String entryName) throws Exception
    {
        EntryInputStreamInfo entryInputStreamInfo = dataInputter.getInputStream(entryName);
        return readInputStreamIntoByteArray(entryInputStreamInfo.inputStream, entryInputStreamInfo.size);
    }

    public ExtendedDataInputter getDataInputter()
    {
        return dataInputter;
    }

    public void open(File file) throws Exception
    {
        // no op
    }

    @Override
    public void save(File file) throws Exception {
        // No Op
    }

    public List<DataEntry> deleteEntries(List<DataEntry> dataEntries) {
        return null;
    }

    @Override
    public void overrideEntries(File[] newFiles, String rootDir, boolean encryptOnSave) throws IOException {
        // no op
    }

    @Override
    public void dumpEntryToTempFile(String entryName, File temp) throws Exception {
        EntryInputStreamInfo entryInputStreamInfo = dataInputter.getInputStream(entryName);
        temp.getParentFile().mkdirs();
        FileOutputStream outputStream = new FileOutputStream(temp);
        // if the entry is an xml type, use the XMLUtility class to write the data to the output stream
        //  if for some reason an exception is thrown write the data without the XMLUtility class
        if(entryName.endsWith(".xml") || entryName.endsWith(".cjv") || entryName.endsWith(".p")){
            // The raw bytes are kept so they can still be written unchanged if XMLUtility cannot
            // parse them.
            byte[] dataBytes = readInputStreamIntoByteArray(entryInputStreamInfo.inputStream, entryInputStreamInfo.size);
            try{
                Document doc = XMLUtility.loadDocument(new ByteArrayInputStream(dataBytes));
                XMLUtility.write(outputStream, doc);
            }catch (Exception e){
                // Reopening the file truncates it, discarding anything XMLUtility wrote before it
                // failed.
                outputStream.close();
                outputStream = new FileOutputStream(temp);
                outputStream.write(dataBytes);
            }
        }
        else{
           writeEntry(entryInputStreamInfo, outputStream);
        }

        outputStream.close();
    }

    /**
     * Copies the entry's bytes to the stream unchanged.
     */
    private void writeEntry(EntryInputStreamInfo entryInputStreamInfo, FileOutputStream outputStream) throws Exception {
        byte[] dataBytes = readInputStreamIntoByteArray(entryInputStreamInfo.inputStream, entryInputStreamInfo.size);
        outputStream.write(dataBytes);
    }

    @Override
    public boolean isEncrypted(String entryName)
    {
        return false;
    }

    @Override
    public boolean hasEncryptedEntries() {
        return false;
    }
}
