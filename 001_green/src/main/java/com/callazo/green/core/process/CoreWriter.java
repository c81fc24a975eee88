package com.callazo.green.core.process;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * The CoreWriter class is a PrintWriter with three additional properties:
 *    an associated name (used for control messages)
 *    an associated type
 *    a tty compatibility setting
 */
public class CoreWriter extends PrintWriter {
	protected String name;
	protected boolean isTty;

	public static class Type {
            private Type  () {}
	    public static final Type UNKNOWN = new Type();
	    public static final Type TEXT    = new Type();
		public static final Type HTML    = new Type();
		public static final Type ANSI    = new Type();
		public static final Type PIPE    = new Type();
		public static final Type FILE    = new Type();
		public static final Type NULL    = new Type();
	}
	private Type type = Type.UNKNOWN;

	public boolean isTty() {
		return isTty;
	}
	public void setIsTty(boolean f) {
		isTty = f;
	}

	public void setName(String name) {
		this.name = name;
	}
	public String getName() {
		return name;
	}
	public String toString() {
		return name;
	}

	public void setType(Type type) {
		this.type = type;
	}
	public CoreWriter.Type getType() {
		return type;
	}

	//
	// Constructor for /dev/null utility class
	//
	public CoreWriter() {
		super(new NullWriter());
		name = "/dev/null";
		type = Type.NULL;
	}

	//
	// Constructors for raw OutputStream and Writer.
	//
	public CoreWriter(OutputStream stream, String name, Type type)
	{
		super(stream, true);
		this.name = name;
		this.type = type;
	}
	public CoreWriter(Writer writer, String name, Type type)
	{
		super(writer, true);
		this.name = name;
		this.type = type;
	}

	//
	// Individual character write method -- override to
	// ensure transparency.
	//
	public void write(int i)
	{
		// Characters above 0xff go through the string path so they are escaped rather than cut
		// down to one byte.
		if (i > 0xff) {
			write(String.valueOf((char)i));
		} else {
			super.write(i);
			// Every character is flushed at once so interactive echo shows up without waiting for
			// a newline.
			super.flush();
		}
	}

	public void println()
	{
		// Always writes CRLF, which terminals need to return to column 0.
		super.write("\r\n", 0, 2);
		super.flush();
	}

	//
	// Method to write a line. The string is parsed for
	// unicode characters and newlines.
	//
	public void write(char[] chars, int off, int len)
	{
		String str = new String(chars, off, len);
		write(str, 0, str.length());
	}
	public void write(String str, int off, int len)
	{
		// Writes are flushed straight away, like single characters.
		// The escaped text is str itself, or str's text before off followed by the window escaped.
		String escaped = CommandLineUtils.escapeUnicodeAndNewlines(str, off, len);
		super.write(escaped, off, escaped == str ? len : escaped.length() - off);
		super.flush();
	}

	private static class NullWriter extends Writer
	{
		public void write(int i) { }
		public void write(char[] cbuf, int off, int len) {  }
		public void write(String str, int off, int len) {  }
		public void flush() {}
		public void close() {}
	}

}
