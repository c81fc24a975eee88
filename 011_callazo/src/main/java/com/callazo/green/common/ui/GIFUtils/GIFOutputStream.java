package com.callazo.green.common.ui.GIFUtils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The stream a GIFImage is written to.
 */
public class GIFOutputStream extends FilterOutputStream {
	public GIFOutputStream(OutputStream out) {
		super(out);
	}

	/**
	 * FilterOutputStream would write the array one byte at a time; this hands the whole range to
	 * the wrapped stream in one call.
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}
}
