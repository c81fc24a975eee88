package com.callazo.green.common;

import java.io.PrintWriter;

/**
 * Objects that can describe themselves in the log either compactly or in full.
 */
public interface CJLoggable {
	/**
	 * Write a one line log representation of the object as a single line to the writer
	 * @param pw
	 */
	public void logOneLine(PrintWriter pw);
	/**
	 * Write a multiline log representation of the object to the writer
	 * @param pw
	 */
	public void logMultiLine(PrintWriter pw);
}
