package com.callazo.green.common.foundation.permissions;

/**
 * Describes one permission conflict. MessageManager uses the key and the errored thing to build
 * its text, and the level separates warnings from fatal errors.
 */
public class PermissionsConflict {
	private String erroredThing; //type of object which failed
	private String errorKey; //message key which describes the error
	private Level level;
	
	public enum Level{
		warning, fatal;
	}

	public PermissionsConflict(String erroredThing, String errorKey, Level level) {
		this.erroredThing = erroredThing;
		this.errorKey = errorKey;
		this.level = level;
	}
	
	/**
	 * the type of object
	 * @return
	 */
	public String getErroredThing(){
		return erroredThing;
	}
	
	/**
	 * the key that describes the error
	 * @return
	 */
	public String getKey(){
		return errorKey;
	}
	
	
	public Level getLevel() {
		return this.level;
	}
	
}
