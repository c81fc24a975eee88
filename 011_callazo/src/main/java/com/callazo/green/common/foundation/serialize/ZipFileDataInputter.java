/*
 * Serves the entries of a ZippedFile through DataInputter, opening each entry's stream on demand
 * instead of caching the data. Entries are never reported as encrypted.
 */
package com.callazo.green.common.foundation.serialize;

import com.callazo.green.common.FileHelper;
import com.callazo.green.common.ZippedFile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;

public class ZipFileDataInputter implements DataInputter
{
    private ZippedFile zipFile;

    public ZipFileDataInputter(ZippedFile zipFile)
    {
        this.zipFile = zipFile;
    }

    @Override
    public List<String> getEntryNames()
    {
        // Names come back in the order getEntries yields them, and a new list is built on each
        // call.
        List<String> entryList = new ArrayList<String>();
        for(ZipEntry zipEntry : zipFile.getEntries())
        {
            entryList.add( zipEntry.getName() );
        }
        return entryList;
    }

    @Override
    public EntryInputStreamInfo getInputStream(String entryName)
    {
        ZipEntry entry = zipFile.getEntry(entryName);
        // An unknown name gives null rather than an exception, so callers must check the result.
        if(entry == null)
        {
            return null;
        }

        try {
            InputStream inputStream = zipFile.getInputStream( entry );
            // ZipEntry.getSize returns -1 when the size is unknown, so the size passed on can be
            // -1; sizes above the int range are truncated by the cast.
            return new EntryInputStreamInfo( inputStream, (int) entry.getSize() );
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean isValid()
    {
        // Valid only if the constructor received a non-null archive.
        return zipFile != null;
    }

    @Override
    public void close()
    {
        // Closing the archive ends any entry stream that was handed out earlier.
        FileHelper.closeQuiet( zipFile );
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
