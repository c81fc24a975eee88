package com.callazo.green.common;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

/**
 * License checks against product property files, and the current platform name.
 */
public interface ILicenseValidationCommon {

	/**
	 * Loads a properties file from the given path.
	 *
	 * @param file
	 * 		the file to load the properties from.
	 * @return the loaded properties
	 * @throws IOException
	 * 		if the file cannot be read
	 */
	Properties loadProperties(File file) throws IOException;

	/**
	 * Loads both files and then checks them as in the Properties overload.
	 */
	void verifyLicense(File properties, File license, int revision) throws Exception;

	/**
	 * Verifies whether the license information is valid.
	 *
	 * @param properties
	 *               the secure properties
	 * @param license
	 *            the license properties
	 * @param version
	 *            the version
	 * @throws Exception
	 *             if invalid
	 */
	void verifyLicense(Properties properties, Properties license, int version) throws Exception;

	/**
	 * Same as {@link #verifyLicense(Properties, Properties, int)}, checking the expiration against the given date.
	 *
	 * @param properties
	 *            the secured properties (unencrypted)
	 * @param license
	 *            the license properties
	 * @param version
	 *            the version
	 * @param nowDate
	 * 			  the date getting compared to the expiration date
	 * @throws Exception
	 *             if invalid
	 */
	void verifyLicense(Properties properties, Properties license, int version, Date nowDate) throws Exception;

	/**
	 * The expiration date from the last check that parsed one; null otherwise.
	 */
	Date getExpirationDate();

	String getOS();
}
