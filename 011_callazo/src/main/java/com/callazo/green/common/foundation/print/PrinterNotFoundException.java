/*
 * Checked exception that PrintInfo throws when no default printer exists.
 */
package com.callazo.green.common.foundation.print;

public class PrinterNotFoundException extends Exception {
	public PrinterNotFoundException(String message) {
		super(message);
	}
}
