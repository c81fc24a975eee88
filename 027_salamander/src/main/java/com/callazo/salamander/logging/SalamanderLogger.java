package com.callazo.salamander.logging;

/**
 * Both flags start false and the shown methods never read them, so setting them has no effect on
 * output.
 */
public class SalamanderLogger {
	private Class logForClass;
	public boolean on, verbose;

	public SalamanderLogger(Class logForClass) {
		on = false;
		verbose = false;
		this.logForClass = logForClass;
	}

	// Logging output is disabled; messages are discarded.
	public void info(String msg) {
	}
	
	public void error(String msg) {
	}
	
}
