package com.callazo.green.common.ui.GIFUtils;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The stream a GIFImage is read from.
 */
public class GIFInputStream extends FilterInputStream {
	public GIFInputStream(InputStream in) {
		super(in);
	}
}
