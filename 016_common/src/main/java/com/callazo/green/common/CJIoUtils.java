package com.callazo.green.common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * General IO utility functions
 *
 */
public class CJIoUtils {

    /**
     * Get an instance of a stream to be used for input operations.
     *
     * @param file a file that is to be used for determining which file to attach a stream to.
     * @return a stream that is to be used for reading and not writing operations.
     * @throws IOException if there is a problem attaching the stream to a file.
     */
    public static InputStream getStreamFromFile( File file ) throws IOException {
        //use buffered streams to minimize drive access
        return new BufferedInputStream(new FileInputStream(file));
    }

    /**
     * Copies all of the text from in to out.  Does not close the in or out.  Does not circumvent encoding issues.
     *
     * @param in an non-closed stream providing text to copy to out
     * @param out an non-closed stream that the text in the in will be copied.
     * @throws IOException if there is an I/O operation that fails during the operation.
     */
    public static void streamCopy(Reader in, Writer out) throws IOException {
        // Size is in chars here, not bytes, despite the variable name.
        char[] buffer = new char[CJFileUtils.COPY_BUFFER_SIZE];
        int bytesRead;
        while((bytesRead = in.read(buffer)) != -1){
            out.write(buffer, 0,bytesRead);
        }
    }


    /**
     * @param in non-closed input stream that the contents of will be copied to the "out" stream.
     * @param out non-closed stream that any contents read from "in" will be appended to.
     * @throws IOException if there is an error during the I/O operations.
     * @see #streamCopy(InputStream, OutputStream, com.callazo.green.common.LongOperationInteractionInterface)
     */
    public static void streamCopy(InputStream in, OutputStream out)  throws IOException {
        streamCopy(in, out, null);
    }

    /**
     *
     * @param in non-closed input stream that the contents of will be copied to the "out" stream.
     * @param out non-closed stream that any contents read from "in" will be appended to.
     * @param feedback will notify of the progress of the copy operation and also may
     *        be able to cancel the operation before it completes by throwing an
     *        IOException thrown if it has been cancelled.
     * @throws IOException if there is an error during the I/O operations.
     */
    public static void streamCopy(InputStream in, OutputStream out, LongOperationInteractionInterface feedback)
            throws IOException {
        byte[] buffer = new byte[CJFileUtils.COPY_BUFFER_SIZE];
        int bytesRead;
        // Progress is reported once per buffer read, which is what recursiveDetermineCopyAmount's
        // step count approximates.
        while ((bytesRead = in.read(buffer)) != -1) {
            out.write(buffer, 0, bytesRead);
            if(feedback != null){
                // Cancellation is checked only after a buffer has been written, so at most one
                // extra buffer is copied.
                if(feedback.hasCancelled()){
                    throw new InterruptedIOException("Operation cancelled");
                }
                feedback.stepComplete();
            }
        }
    }

    /**
     * Fairly simple way to read the whole file.
     *
     * @param file the file where the contents are to be read.
     * @return Returns the entire contents of the file as a byte array.
     * @throws IOException if there was a problem reading the file.
     */
    public static byte[] getFileContentsAsByteArray(File file) throws IOException {
        try(InputStream is = new BufferedInputStream(new FileInputStream(file))) {
            // The array is sized from the length at open time; a file over Integer.MAX_VALUE bytes
            // overflows this cast.
            int fileLength = (int) file.length();

            byte [] data = new byte[fileLength];
            int totalBytesRead = 0;
            byte[] buff = new byte[1024];
            int bytesRead;
            // If the file grows while being read, arraycopy throws an index error; if it shrinks,
            // trailing bytes remain zero.
            while((bytesRead = is.read(buff)) != -1) {
                System.arraycopy(buff, 0, data, totalBytesRead, bytesRead);
                totalBytesRead += bytesRead;
            }

            return data;
        }
    }
}
