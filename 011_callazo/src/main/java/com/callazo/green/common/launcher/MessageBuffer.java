package com.callazo.green.common.launcher;

import com.callazo.green.common.FileHelper;
import com.callazo.green.common.FileLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Interface for handling a stream of characters coming from a stream, buffering, filtering, and/or directing it to a
 * file or output stream.
 */
public interface MessageBuffer{

    /**
     * Add a character to the buffer
     * @param c The character to add.
     * @throws IOException If there is an error writing to disk or a file or stream.
     */
    void append(char c) throws IOException;

    /**
     * Simple wrapper around a StringBuffer
     */
    class StringMessage implements MessageBuffer{
        private StringBuffer buf;

        public StringMessage(StringBuffer buf){
            this.buf = buf;
        }

        public void append(char c){
            this.buf.append(c);
        }
    }

    /**
     * Wrapper around a FileLogger.
     */
    class Logged implements MessageBuffer{
        private FileLogger log;

        public Logged(FileLogger log){
            this.log = log;
        }

        public void append(char c) throws IOException{
            this.log.append(c);
        }
    }

    /**
     * A buffer that keeps the output in memory until it is written out with writeBuffer.  If the in-memory buffer
     * exceeds a maximum length, it is archived to disk and removed from memory.
     */
    class CrashFilter implements MessageBuffer{
        /**
         * If the buffer is longer than this number characters, then the buffer is written to a
         * file as a backup, freeing up memory.
         */
        private static final int BUFFER_OVERFLOW_THRESHOLD = 20000;
        private static final String lineSep = System.getProperty("line.separator");
        private static final char lineSepEndChar = lineSep.charAt(lineSep.length() - 1);
        private static final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM-dd");

        /**
         * A running buffer of the current contents of the message buffer.
         */
        private StringBuffer buffer;
        /**
         * Keeps track of where in the buffer the start of the last complete line is.
         */
        private int lastLineIndex = 0;
        /**
         * The last time that a timestamp was written.  A new timestamp is written only when more than 10 seconds
         * have passed since the last one.
         */
        private long lastTimeInserted = -1;
        /**
         * If set, then this process is destroyed whenever an out of memory error is detected on this buffer.
         */
        private Process destroyProcessOnOutOfMemory;

        /**
         * Temporary file to which buffer contents are archived when the buffer overflows.
         */
        private File bufferOverflowFile;

        /**
         * A null process turns off the out-of-memory check. Spare capacity of 5000 lets the buffer
         * pass the threshold without growing.
         */
        public CrashFilter(Process destroyProcessOnOutOfMemory){
            this.buffer = new StringBuffer(BUFFER_OVERFLOW_THRESHOLD + 5000);
            this.destroyProcessOnOutOfMemory = destroyProcessOnOutOfMemory;
        }

        /**
         * Lines are judged only once the whole line separator has arrived. At that point the line
         * is checked for an out-of-memory error, stamped if needed, and the memory is archived
         * once it passes 20000 characters.
         */
        public synchronized void append(char c){
            this.buffer.append(c);

            if (isEndOfLine(c))
            {
                // The substring runs from the start of the current line up to, but not including,
                // the separator. With "\r\n" and a 12-character buffer starting at 0, this is
                // characters 0 to 10.
                String lastLine = buffer.substring(lastLineIndex, buffer.length() - lineSep.length());
                if (destroyProcessOnOutOfMemory != null){
                    if (lastLine.startsWith("java.lang.OutOfMemoryError")){
                        destroyProcessOnOutOfMemory.destroy();
                    }
                }

                // This must run before lastLineIndex moves, because the timestamp is inserted at
                // the start of the line just completed.
                insertTimestamp();

                lastLineIndex = this.buffer.length();

                // Archive message to output file if necessary
                if (this.buffer.length() > BUFFER_OVERFLOW_THRESHOLD){
                    // The old contents are captured before the buffer is replaced, so nothing is
                    // lost if archiving fails. The error text then becomes the start of the new
                    // buffer.
                    String oldBuf = this.buffer.toString();
                    this.buffer = new StringBuffer(BUFFER_OVERFLOW_THRESHOLD + 5000);

                    try {
                        archiveToOverflowFile(oldBuf);
                    } catch (IOException e){
                        this.buffer.append("Error writing archive to file: ");
                        this.buffer.append(e.toString());
                        this.buffer.append(lineSep);
                    }
                    // The next line starts after any error text, so that text is never tested as
                    // part of a line.
                    lastLineIndex = this.buffer.length();
                }
            }
        }

        /**
         * Overflowed history is written first and the in-memory remainder second, keeping the
         * output in order. A missing overflow file is noted in the output rather than thrown.
         */
        public void writeBuffer(Writer output) throws IOException{
            if (this.bufferOverflowFile != null){
                Reader reader = null;
                try {
                    reader = new FileReader(bufferOverflowFile);
                    FileHelper.streamCopy(reader, output);

                } catch (FileNotFoundException e){
                    output.write("Error reading overflow file: " + e.toString() + lineSep);
                } finally {
                    FileHelper.closeQuiet(reader);
                }
            }
            output.write(buffer.toString());
        }

        /**
         * A one-character separator matches on its own. A longer separator, such as "\r\n", needs
         * the buffer to end with the whole sequence.
         */
        private boolean isEndOfLine(char lastChar){
            if (lastChar == lineSepEndChar)
            {
                if (lineSep.length() == 1)
                    return true;
                else if (buffer.length() < lineSep.length())
                    return false;
                else if (buffer.substring(buffer.length() - lineSep.length()).equals(lineSep))
                    return true;
            }
            return false;
        }

        /**
         * When more than 10 seconds have passed since the last timestamp, insert the current time before the
         * last line.
         */
        private void insertTimestamp() {
            long curTime = System.currentTimeMillis();
            // Stamps at most once per 10 seconds. The initial -1 ensures the first completed line
            // is always stamped.
            if (curTime > lastTimeInserted + 10 * 1000){
                buffer.insert(lastLineIndex, sdf.format(new Date(curTime)) + lineSep);
                lastTimeInserted = curTime;
            }
        }

        /**
         * One temporary file is created lazily and reused. Each overflow is appended to it, and
         * the file is deleted when the JVM exits.
         */
        private void archiveToOverflowFile(String buf) throws IOException{
            if (bufferOverflowFile == null){
                bufferOverflowFile = File.createTempFile("crashlog", null);
                bufferOverflowFile.deleteOnExit();
            }

            Writer writer = new FileWriter(bufferOverflowFile, true);
            writer.write(buf);
            writer.close();
        }
    }
}
