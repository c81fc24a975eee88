package com.callazo.green.common.foundation.serialize;

import com.callazo.green.common.FileHelper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * Utility methods for reading and writing data entries
 */
public class DataIOUtility {

    /**
     * Reads all entries of the inputter and writes them to the supplied outputter,
     * ciphering the encrypted ones
     * @param dataInputter the inputter that will be used to read all entries
     * @param dataOutputter the outputter that will be used to write out the entries
     */
    public static void writeOut(OverridingDataInputter dataInputter, SecureSignedZipStreamDataOutputter dataOutputter) throws Exception {
        // Entries are written in the order the inputter lists them.
        List<String> entryNames = dataInputter.getEntryNames();

        for(String entryName : entryNames){
            EntryInputStreamInfo entry = dataInputter.getInputStream(entryName);

            byte[] bytes = getEntryBytes(entry);

            // Encryption is decided per entry by the inputter, so overrides flagged as encrypted
            // are ciphered on output.
            if(dataInputter.isEncrypted(entryName))
                dataOutputter.cipherEntry(entryName, bytes);
            else
                dataOutputter.writeEntry(entryName, bytes);
        }
    }

    /**
     * Get entry range as a byte array
     * @param entry Entry to read
     * @return entry bytes
     * @throws Exception Error while reading file
     */
    public static byte[] getEntryBytes(EntryInputStreamInfo entry) throws Exception{
        // Reads until a buffer of the declared size is full, failing if the stream ends early;
        // the stream is not closed.
        byte[] bytes = new byte[entry.size];
        new DataInputStream(entry.inputStream).readFully(bytes);
        return bytes;    
    }

    /**
     * @param dataOutputter the outputter, will create the entry
     * @param file the file source supplying data for the entry
     * @param entryName the name of the entry to be created
     * @return whether or not the entry was successfully added
     */
    public static boolean writeFileEntry(DataOutputter dataOutputter, File file, String entryName){
        // A missing file is reported as false instead of throwing, as are all the failures below.
        if(!file.exists())
            return false;

        // Files over Integer.MAX_VALUE bytes overflow this cast.
        byte[] buffer = new byte[(int)file.length()];

        FileInputStream fileInputStream = null;
        BufferedInputStream bufferedInputStream = null;

        try{
            try{
                fileInputStream = new FileInputStream(file);
            }catch(Exception e){
                e.printStackTrace();
                return false;
            }
            bufferedInputStream = new BufferedInputStream(fileInputStream);
            try{
                bufferedInputStream.read(buffer);
            }catch(IOException e){
                e.printStackTrace();
                return false;
            }
        }
        finally {
            // Both streams are closed whatever happens above, including on the early returns.
            FileHelper.closeQuiet(bufferedInputStream);
            FileHelper.closeQuiet(fileInputStream);
        }

        try{
            // Runs only after the input is closed, so a write failure never leaves the file open.
            dataOutputter.writeEntry(entryName, buffer);
        }catch(Exception e){
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
