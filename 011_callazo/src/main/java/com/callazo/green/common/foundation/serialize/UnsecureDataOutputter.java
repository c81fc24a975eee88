/*
 * Adapts a DataOutputter to DataOutputterEx by passing every entry, including those given to
 * cipherEntry, straight to writeEntry, so no bytes are enciphered.
 */
package com.callazo.green.common.foundation.serialize;

import java.io.IOException;

public class UnsecureDataOutputter implements DataOutputterEx {
	private DataOutputter dataOutputter;
	
	public UnsecureDataOutputter(DataOutputter dataOutputter) {
		this.dataOutputter = dataOutputter;
	}
	
	@Override
	public void cipherEntry(String name, byte[] buffer) throws Exception {
		this.dataOutputter.writeEntry(name, buffer);
	}
	
	@Override
	public void writeEntry(String name, byte[] buffer) throws Exception {
		this.dataOutputter.writeEntry(name, buffer);
	}
	
	@Override
	public void close() throws IOException {
		this.dataOutputter.close();
	}
}
