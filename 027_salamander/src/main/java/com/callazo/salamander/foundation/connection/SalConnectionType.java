/*
 * Names the two connection kinds, each mapped to a lowercase string that toString returns and
 * getType parses back.
 */
package com.callazo.salamander.foundation.connection;

public enum SalConnectionType {
	DATABASE("database"),
	FILE("file");

	private String referenceName;

	private SalConnectionType(String referenceName){
		this.referenceName = referenceName;
	}

	/**
	 * Matching is exact and case-sensitive, so "Database" or null yields null.
	 */
	public static SalConnectionType getType(String referenceName){
		if ("database".equals(referenceName)){
			return DATABASE;
		} else if ("file".equals(referenceName)){
			return FILE;
		}

		// TODO need to handle error?
		return null;

	}

	@Override
	public String toString() {
		return referenceName;
	}

}
