/*
 * Signals a connection failure and can carry the Sal, connection type and preferences involved.
 * The message-only constructors leave those three fields null, so every getter may return null.
 */
package com.callazo.salamander.foundation.connection;

import com.callazo.salamander.api.SalException;
import com.callazo.salamander.foundation.types.Sal;

public class SalConnectionException extends SalException {

	private SalPreferences salPreferences;
	private Sal sal;
	private SalConnectionType connectionType;

	public SalConnectionException(String s) {
		super(s);
	}

	public SalConnectionException(String s, Throwable throwable) {
		super(s, throwable);
	}

	/**
	 * Use this form when the failing Sal and settings are known, so handlers can report them.
	 */
	public SalConnectionException(String s, Sal sal, SalConnectionType type, SalPreferences preferences){
		super(s);
		this.sal = sal;
		connectionType = type;
		salPreferences = preferences;
	}

	public SalConnectionException(String s, Throwable throwable, Sal sal, SalConnectionType type, SalPreferences preferences){
		super(s, throwable);
		this.sal = sal;
		connectionType = type;
		salPreferences = preferences;
	}

	public Sal getSal() {
		return sal;
	}

	public SalPreferences getSalPreferences() {
		return salPreferences;
	}

	public SalConnectionType getConnectionType() {
		return connectionType;
	}
}
