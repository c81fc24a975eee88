package com.callazo.green.comm.cmnet.service;

import com.callazo.green.common.CJTrace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * This class acts as a wrapper for a buffered reader, except that when readRecord() is called,
 * the returned object is an S19 record.
 *
 */
public class S19FileReader
{
    private static final CJTrace trace = new CJTrace(S19FileReader.class);

    File myFile;
    BufferedReader reader;

    /**
     * Holds one parsed line: type digit, raw hex data characters and the checksum value.
     */
    public class S19Record
    {
        int type;
        byte[] data;
        int checksum;

        public String toString()
        {
            StringBuffer buf = new StringBuffer();
            buf.append("Type=" + type);
            buf.append(" Data=" + new String(data));
            buf.append(" Checksum=" + checksum);

            return buf.toString();
        }

        public long getSize()
        {
            // The 6 counts the two header characters, two length characters and two checksum
            // characters around the data, e.g. 10 data characters give 16.
            return 6 + data.length;
        }

        public byte[] getData()
        {
            return data;
        }
    }

    /**
     * Creates an instance of this class
     *
     * @param file the file to open
     * @throws FileNotFoundException   if the file doesn't exist
     */
    public S19FileReader(File file) throws FileNotFoundException
    {
        reader = new BufferedReader(new FileReader(file));
        myFile = file;
    }

    /**
     * Closes the reader
     *
     */
    public void close()
    {
        // A failure while closing is deliberately ignored.
        try
        {
            reader.close();
        }
        catch(IOException e)
        {
        }
    }

    //
    // Converts an ASCII character to its hex value
    //
    private byte getByte(byte b)
    {
        // A character that is not a hex digit gives -1 from Character.digit instead of an
        // exception.
        byte be = (byte) Character.digit((char) b, 16);
        if (trace.verbose) trace.info("Byte read=" + be);
        return be;
    }

    /**
     * This method reads a record (line) from the file and returns an S19Record.
     * Returns null at the end of the file.
     *
     * @return an S19Record, or null if there are no more lines
     * @throws IOException when read or parse errors occur
     */

    public S19Record readRecord() throws IOException
    {
        S19Record sr = new S19Record();
        String testLine = reader.readLine();
        if (testLine == null) return null;
        // An empty line throws ArrayIndexOutOfBoundsException on the bytes[0] check below, not an
        // IOException.
        byte[] bytes = testLine.getBytes();

        // Make sure is it is an S19 file

        char sb = (char) bytes[0];
        if (sb != 'S') throw new IOException("Record format invalid.  First char of line must be 'S'");

        // Get type
        sr.type = getByte(bytes[1]);
        if (trace.verbose)
        {
            trace.info("Type record=" + sr.type);
        }

        // Get length, then number of bytes
        int len = ((getByte(bytes[2]) & 0xFF) << 4) + getByte(bytes[3]);
        // The byte count becomes a character count; subtracting 2 drops the checksum pair, e.g.
        // length "13" is 19 bytes, 38 chars, 36 data chars.
        len *= 2;
        if (trace.verbose)
        {
            trace.info("Length=" + len);
        }
        sr.data = new byte[len - 2];
        // Data stays as ASCII hex characters and is not converted to bytes, and the checksum is
        // not verified.
        System.arraycopy(bytes, 4, sr.data, 0, (len - 2));

        // Checksum
        sr.checksum = ((getByte(bytes[bytes.length - 2]) & 0xFF) << 4) + getByte(bytes[bytes.length - 1]);
        if (trace.verbose)
        {
            trace.info("Checksum=" + sr.checksum);
        }
        return sr;
    }
}
