/*
 * Signals invalid XML input, as a LibraryInvalidException carrying a message.
 */
package com.callazo.green.core.proxy;

import com.callazo.green.core.proxy.library.LibraryInvalidException;

public class XMLInputException extends LibraryInvalidException {

	public XMLInputException(String msg){
		super(msg);
	}
}
