package com.callazo.green.core.database.replicate;

/**
 * Common base for producers of every database kind.
 */
public interface ReplicationProducer {
	/**
	 * Retrieve the database version from the underlying database
	 * @return String the database version, most often in the form of "major#.minor#"
	 * @throws Exception             if something goes wrong
	 */
	String getDatabaseVersion() throws Exception;
}
