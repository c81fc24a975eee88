/*
 * Writes a signed ZIP file by stacking a file stream, a buffer and a ZIP stream, then handing
 * every entry and the final close to a signed ZIP stream outputter. If building the chain fails,
 * whatever was opened is closed and the error is rethrown unchecked.
 */
package com.callazo.green.common.foundation.serialize;

import com.callazo.green.common.FileHelper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipOutputStream;

public class SignedZipFileDataOutputter implements DataOutputter
{
    private FileOutputStream fileOutputStream = null;
    private BufferedOutputStream bufferedOutputStream = null;
    private ZipOutputStream zipOutputStream = null;


    private DataOutputter dataOutputter = null;

    public SignedZipFileDataOutputter(File destinationFile) throws Exception
    {
        try
        {
            fileOutputStream = new FileOutputStream(destinationFile);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
            zipOutputStream = new ZipOutputStream(bufferedOutputStream);
            dataOutputter = new SignedZipStreamDataOutputter(zipOutputStream);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            close();
            throw new RuntimeException(e);
        }
    }

    public void writeEntry(String entryName, byte[] entry) throws Exception
    {
        dataOutputter.writeEntry(entryName, entry);
    }

    /**
     * The delegate closes first so the signature and info entries are written while the streams
     * are still open; the quiet closes then release each layer and ignore any error.
     */
    public void close() throws IOException
    {
        if(dataOutputter != null){
            dataOutputter.close();
        }

        FileHelper.closeQuiet(zipOutputStream);
        FileHelper.closeQuiet(bufferedOutputStream);
        FileHelper.closeQuiet(fileOutputStream);
    }
}
