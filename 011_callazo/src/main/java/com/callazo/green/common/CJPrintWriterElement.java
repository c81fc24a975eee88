package com.callazo.green.common;

import java.io.PrintWriter;

/**
 * Lets an object write its own content into a document generator's output, such as a template
 * substitution.
 */
public interface CJPrintWriterElement {
	/**
	 * Output something to a writer or stream. Typically used with a document
	 * generator. For example, to fill in a template portion/substitution with your own content.
	 * @param pw
	 */
	public void outputElement(PrintWriter pw);
}
