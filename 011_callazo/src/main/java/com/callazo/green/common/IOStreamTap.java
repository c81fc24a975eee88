package com.callazo.green.common;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens a tap onto the JVM's stdin,stdout,stderr
 */
public class IOStreamTap
{
	/** Map from output streams to writers wrapped around them */
	private final Map<OutputStream, Writer> wrappedStreams = new HashMap<OutputStream, Writer>();

	/** List of writers we will write to. */
	private final ListenerList<Writer> outputWriters = new ListenerList<Writer>();

	/** The standard System.in at time of construction */
	private final InputStream originalSystemIn;

	/** The standard System.out at time of construction */
	private final PrintStream originalSystemOut;

	/** The standard System.err at time of construction */
	private final PrintStream originalSystemErr;

	/** The only instance of the class  */
	private static IOStreamTap singleton = null;

	/**
	 * Not synchronized, so two threads calling at the same time could each build a tap and
	 * redirect the system streams twice.
	 */
	public static IOStreamTap getInstance()
	{
		if (IOStreamTap.singleton == null)
			IOStreamTap.singleton = new IOStreamTap();
		return IOStreamTap.singleton;
	}
	/**
	 * Create the singleton tap.
	 */
	private IOStreamTap()
	{
		originalSystemIn = System.in;
		originalSystemOut = System.out;
		originalSystemErr = System.err;

		try
		{
			// Stdout and stderr share one tap, which writes to the original stdout, so stderr
			// output appears on stdout.
			PrintStream outTap = new PrintStream(new OutputStreamTap(originalSystemOut));

			System.setIn(new InputStreamTap());
			System.setOut(outTap);
			System.setErr(outTap);
		}
		catch (Exception e)
		{
			// Restores the original streams if any step of the redirection fails.
			System.setIn(originalSystemIn);
			System.setOut(originalSystemOut);
			System.setErr(originalSystemErr);
		}
	}

	/**
	 * Restores the streams captured at construction. The singleton field keeps this instance, so a
	 * later getInstance does not install a new tap.
	 */
	public void destroy()
	{
		System.setIn(originalSystemIn);
		System.setOut(originalSystemOut);
		System.setErr(originalSystemErr);
		
		wrappedStreams.clear();
		outputWriters.clear();
	}

	/**
	 * Add a writer to the output.
	 * @param tap Output destination
	 */
	public void addOutTap(Writer tap)
	{
		outputWriters.addIfNew(tap);
	}

	/**
	 * Remove a previously added writer from the output. May be called with an invalid argument.
	 * @param tap The writer to remove.
	 */
	public void removeOutTap(Writer tap)
	{
		outputWriters.remove(tap);
	}


	/**
	 * Add an output stream to the output.
	 * @param tap Output destination
	 */
	public void addOutTap(OutputStream tap)
	{
		synchronized (wrappedStreams)
		{
			if (wrappedStreams.containsKey(tap))
				return; // This stream is already activated.

			// The writer uses the default charset. It is kept in the map so removeOutTap can find
			// it again.
			Writer writer = new OutputStreamWriter(tap);
			wrappedStreams.put(tap, writer);
			outputWriters.addIfNew(writer);
		}
	}

	/**
	 * Remove a previously added output stream from the output. May be called with an invalid argument.
	 * @param tap The output stream to remove.
	 */
	public void removeOutTap(OutputStream tap)
	{
		synchronized (wrappedStreams)
		{
			Writer writer = wrappedStreams.remove(tap);
			if (writer != null)
				outputWriters.remove(writer);
		}
	}

	/**
	 * Flush errors are ignored so that one bad writer does not stop the others.
	 */
	public void flushLogFile() 
	{
		for (Writer writer : outputWriters)
		{
			try
			{
				writer.flush();
			}
			catch (IOException e)
			{
				// no op
			}
		}
	}

	/**
	 * Wraps the System.in stream, echoing everything read to System.out.
	 */
	private class InputStreamTap extends FilterInputStream
	{
		private InputStreamTap()
		{
			super(System.in);
		}

		@Override
		public int read() throws IOException
		{
			int b = super.read();
			// Echoes what is read so a log of the output also shows what was typed.
			if (b != -1)
				System.out.write(b);

			return b;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			int count = super.read(b, off, len);
			if (count > 0)
				System.out.write(b, off, count);
			return count;
		}
	}

	/**
	 * Wraps the System.out and System.err streams, copying everything written to the registered writers.
	 */
	private class OutputStreamTap extends FilterOutputStream
	{
		private final Charset charset = Charset.defaultCharset();
		
		private OutputStreamTap(OutputStream out)
		{
			super(out);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException
		{
			out.write(b, off, len);

			// Decoding is skipped when nobody is listening.
			if (outputWriters.size() > 0)
			{
				// A multibyte character split across two write calls is decoded on its own in each
				// call and can come out garbled.
				CharBuffer charBuffer = charset.decode(ByteBuffer.wrap(b, off, len));
				char[] c = charBuffer.array();
				int coff = charBuffer.arrayOffset();
				int clen = charBuffer.length();
				for (Writer writer : outputWriters)
				{
					try
					{
						// Only the decoded length is written, not the whole backing array.
						writer.write(c, coff, clen);
					}
					catch (IOException e)
					{
						// No-op
					}
				}
			}
		}
		
	}
	

}
