/*
 * Implementations of the launcher's MessageBuffer, all fed one character at a time: one appends to
 * a caller-owned StringBuffer, one forwards to a FileLogger, and CrashFilter keeps a timestamped
 * log. CrashFilter examines each completed line, can destroy a process when an out-of-memory error
 * appears, and spills its buffer to a temporary file past a threshold; writeBuffer later writes
 * the spilled text, then what remains in memory.
 */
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

//implementations of the launcher's message buffer
public abstract class MessageBuffers
{
	//buffer that writes to a string buffer
	public static class StringMessage implements com.callazo.launcher.MessageBuffer{
		private StringBuffer	buf;
	
		public StringMessage(StringBuffer buf){
			this.buf	= buf;
		}
	
		public void append(char c){
			this.buf.append(c);
		}
	}
	
	//buffer that logs the message
	static class Logged implements com.callazo.launcher.MessageBuffer{
		private FileLogger	log;
	
		public Logged(FileLogger log){
			this.log	= log;
		}
	
		public void append(char c) throws IOException{
			this.log.append(c);
		}
	}
	
	/**
	 * Buffers the output while filtering for a crash caused by out of memory errors
	 */
	static class CrashFilter implements com.callazo.launcher.MessageBuffer {
		/**
		 * Checked only at line ends, so the buffer can pass this size in the middle of a line.
		 */
		private static final int BUFFER_OVERFLOW_THRESHOLD = 20000;
		private static final String lineSep = System.getProperty("line.separator");
		private static final char lineSepEndChar = lineSep.charAt(lineSep.length() - 1);
		private static final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss MM-dd");
	
		private StringBuffer	buffer;
		private int	lastLineIndex = 0;
		/**
		 * Starting at -1 makes the first completed line always get a timestamp.
		 */
		private long lastTimeInserted = -1;
		private Process destroyProcessOnOutOfMemory;
	
		private File bufferOverflowFile;
	
		public CrashFilter(){
			this.buffer = new StringBuffer(BUFFER_OVERFLOW_THRESHOLD + 5000);
		}
		
		public void setDestroyProcessOnOutOfMemory(Process destroyProcessOnOutOfMemory){
			this.destroyProcessOnOutOfMemory = destroyProcessOnOutOfMemory;
		}
	
		public synchronized void append(char c){
			this.buffer.append(c);
	
			if (isEndOfLine(c)){
				// Taken before insertTimestamp runs, so the error check sees the line without its
				// stamp.
				String	lastLine	= this.buffer.substring(this.lastLineIndex, this.buffer.length() - lineSep.length());
	
				if (this.destroyProcessOnOutOfMemory != null)
					if (lastLine.indexOf("java.lang.OutOfMemoryError:") != -1)
						this.destroyProcessOnOutOfMemory.destroy();
	
				this.insertTimestamp();
	
				// Moves past both the stamp and the line. Example: "hi\n" at index 0 with a
				// 14-character stamp plus "\n" gives 18.
				this.lastLineIndex	= this.buffer.length();
	
				// Archive message to output file if necessary
				if (this.buffer.length() > BUFFER_OVERFLOW_THRESHOLD){
					String	oldBuf	= this.buffer.toString();
					// The whole buffer, stamps included, goes to the file; if that write fails,
					// the text is dropped and only an error note stays.
					this.buffer	= new StringBuffer(BUFFER_OVERFLOW_THRESHOLD + 5000);
	
					try{
						this.archiveToOverflowFile(oldBuf);
					} catch(IOException e){
						this.buffer.append("Error writing archive to file: ")
									.append(e.toString())
									.append(lineSep);
					}
					// 0 after a good archive, or just past the error note.
					this.lastLineIndex	= this.buffer.length();
				}
			}
		}
	
		public void writeBuffer(Writer output) throws IOException{
			if (this.bufferOverflowFile != null){
				Reader reader	= null;
				try{
					reader	= new FileReader(this.bufferOverflowFile);
					// Spilled text is written first to keep arrival order; only
					// FileNotFoundException is turned into a note, other IOExceptions propagate.
					FileHelper.streamCopy(reader, output);
	
				} catch(FileNotFoundException e){
					output.write("Error reading overflow file: " + e.toString() + lineSep);
				} finally{
					FileHelper.closeQuiet(reader);
				}
			}
			output.write(this.buffer.toString());
		}
	
		/**
		 * True only when the buffer ends with the whole separator. With "\r\n", "abc\r\n" matches,
		 * while "abc\n" ends in "c\n" and does not.
		 */
		private boolean isEndOfLine(char lastChar){
			if (lastChar == lineSepEndChar){
				if (lineSep.length() == 1){
					return true;
				}else if (this.buffer.length() < lineSep.length()){
					return false;
				}else if (this.buffer.substring(this.buffer.length() - lineSep.length()).equals(lineSep)){
					return true;
				}
			}
			return false;
		}
	
		private void insertTimestamp(){
			long	curTime	= System.currentTimeMillis();
			if (curTime > this.lastTimeInserted + 10 * 1000){
				this.buffer.insert(this.lastLineIndex, sdf.format(new Date(curTime)) + lineSep);
				this.lastTimeInserted	= curTime;
			}
		}
	
		private void archiveToOverflowFile(String buf) throws IOException{
			if (this.bufferOverflowFile == null){
				this.bufferOverflowFile	= File.createTempFile("crashlog", null);
				this.bufferOverflowFile.deleteOnExit();
			}
	
			// Append mode, so successive overflows follow each other in one temp file, which is
			// deleted at JVM exit.
			Writer	writer	= new FileWriter(this.bufferOverflowFile, true);
			writer.write(buf);
			writer.close();
		}
	}
}
