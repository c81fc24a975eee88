/*
 * Reads every zip entry into memory during construction, from either a ZipInputStream or a File,
 * and keeps each entry's bytes keyed by its name. Afterwards getInputStream serves those bytes as
 * fresh byte-array streams, so no stream has to stay open for reading. A later entry with the same
 * name replaces an earlier one. getEntryNames takes its order from the Hashtable's key set, not
 * from the archive order.
 */
package com.callazo.green.common.foundation.serialize;

import com.callazo.green.common.FileHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ZipStreamDataInputter implements DataInputter
{
    private ZipInputStream zipInputStream;
    /**
     * Entry name to uncompressed byte array; Hashtable rejects null keys and values.
     */
    private Map entries = new Hashtable();

    public ZipStreamDataInputter(ZipInputStream zipInputStream)
    {
        this.zipInputStream = zipInputStream;

        // The whole stream is consumed here, so every entry is already cached before any
        // getInputStream call.
        cacheEntrys();
    }

    /**
     * This constructor leaves zipInputStream unset and fills the table from the ZipFile directly.
     */
    public ZipStreamDataInputter(File zipFile) throws IOException
    {
        ZipFile actualZipFile = new ZipFile(zipFile);

        //get a list of the entries in this zipfile
        Enumeration<? extends ZipEntry> enumeration = actualZipFile.entries();
        while (enumeration.hasMoreElements())
        {
            ZipEntry entry = enumeration.nextElement();

            //buffer holding the decompressed bytes, grown as the data is read
            entry.getCompressedSize();
            String name = entry.getName();

                // create a inputstream for the current zipEntry
                InputStream inputStream = actualZipFile.getInputStream(entry);
                BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);

                // read the zip data into the buffer, up to the end of the entry
                byte unzippedByteArray[] = readEntryData(bufferedInputStream);
                entries.put(name, unzippedByteArray);
        }

        // The archive can be closed here because every entry's bytes are already copied into the
        // table.
        actualZipFile.close();
     }


    /**
     * Reads the first entry only if available() reports data, then keeps calling getNextEntry
     * until it returns null; an IOException stops caching but keeps the entries read so far.
     */
    private void cacheEntrys()
    {
        try {
            ZipEntry entry = null;
            if(zipInputStream.available() > 0)
            {
                entry = zipInputStream.getNextEntry();
                if(entry != null)
                {
                    readNextEntry(entry);
                }
            }
            // Loops only when the first entry was found, so an empty or exhausted stream leaves
            // the table empty.
            while(entry != null)
            {
                entry = zipInputStream.getNextEntry();
                if(entry != null)
                {
                    readNextEntry(entry);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the current entry from the shared zipInputStream, which after getNextEntry returns -1
     * at the end of that entry only. An IOException leaves this entry out of the table.
     */
    private void readNextEntry(ZipEntry entry)
    {
        try {
            String name = entry.getName();
            // the stream yields uncompressed data, possibly in several chunks
            byte[] unzippedByteArray = readEntryData(zipInputStream);
            entries.put(name, unzippedByteArray);
        }
        catch(IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Copies in chunks of up to 8192 bytes until read returns -1; a 20000-byte entry takes at
     * least three reads (8192, 8192, 3616), and an empty entry gives a zero-length array.
     */
    private static byte[] readEntryData(InputStream inputStream) throws IOException
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int count;
        while((count = inputStream.read(chunk, 0, chunk.length)) != -1)
        {
            outputStream.write(chunk, 0, count);
        }
        return outputStream.toByteArray();
    }

    @Override
    public EntryInputStreamInfo getInputStream(String entryName)
    {
        // Each call wraps the same cached array in a new stream, so an entry can be read any
        // number of times; an unknown name gives null.
        byte[] buffer = (byte[]) entries.get(entryName);
        if(buffer == null)
        {
            return null;
        }
        return new EntryInputStreamInfo(new ByteArrayInputStream(buffer), buffer.length);
    }



	@Override
    public List<String> getEntryNames() {
        return entries();
    }

	/**
	 * Returns a new list of the names, so changing it leaves the table untouched.
	 */
	public List entries()
    {
        return new LinkedList(entries.keySet());
    }

    @Override
    public boolean isValid()
    {
        // Reported valid whatever happened while caching.
        return true;
    }

    @Override
    public void close()
    {
        FileHelper.closeQuiet( zipInputStream );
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
