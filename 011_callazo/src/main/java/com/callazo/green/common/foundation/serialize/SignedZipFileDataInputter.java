/*
 * Reads a signed zip file from disk by chaining file, buffered and zip streams and passing the zip
 * stream to a SecureSignedZipStreamDataInputter. Entry lookup, entry listing and validity checks
 * are all delegated to that object. The three streams are kept as fields so that close can release
 * them. Encryption queries report no encrypted entries for any file.
 */
package com.callazo.green.common.foundation.serialize;

import com.callazo.green.common.FileHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.zip.ZipInputStream;

public class SignedZipFileDataInputter implements DataInputter
{
    /**
     * Set to null by close, so getInputStream, getEntryNames and isValid must only be called
     * before close.
     */
    private SecureSignedZipStreamDataInputter signedZipStreamDataInputter;
    private FileInputStream fileInputStream;
    private BufferedInputStream bufferedInputStream;
    private ZipInputStream zipInputStream;

    /**
     * A file that cannot be opened or read is thrown to the caller, after the streams opened so
     * far are closed.
     */
    public SignedZipFileDataInputter(File signedZipFile, SignedZipStreamInputterInteraction interaction) throws NoSuchAlgorithmException, IOException
    {
        try
        {
            this.fileInputStream = new FileInputStream(signedZipFile);
            this.bufferedInputStream = new BufferedInputStream(fileInputStream);
            this.zipInputStream = new ZipInputStream(bufferedInputStream);
            this.signedZipStreamDataInputter = new SecureSignedZipStreamDataInputter(zipInputStream, interaction);
        }
        catch (NoSuchAlgorithmException e)
        {
            close();
            throw e;
        }
        catch (IOException e)
        {
            close();
            throw e;
        }
    }

    public EntryInputStreamInfo getInputStream(String entryName)
    {
        return signedZipStreamDataInputter.getInputStream(entryName);
    }

    public List<String> getEntryNames()
    {
        return signedZipStreamDataInputter.getEntryNames();
    }

    public boolean isValid()
    {
        return signedZipStreamDataInputter.isValid();
    }

    public void close()
    {
        // Streams are closed from the outermost wrapper inward, each with its own call.
        signedZipStreamDataInputter = null;
        FileHelper.closeQuiet(zipInputStream);
        FileHelper.closeQuiet(bufferedInputStream);
        FileHelper.closeQuiet(fileInputStream);
    }

    public boolean isEncrypted(String entryName)
    {
        // Returns false for every entry name, matching hasEncryptedEntries.
        return false;
    }

    public boolean hasEncryptedEntries()
    {
        return false;
    }
}
