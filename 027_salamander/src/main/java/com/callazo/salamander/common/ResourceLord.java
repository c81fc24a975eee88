/*
 * Reads settings from a salamander.properties file in the directory given by the service provider,
 * reloading the file on every lookup and resolving {key} references inside values. The public
 * getters all route through getPropertyValue, which returns null on any failure, while
 * setPropertyValue reads, updates and rewrites the same file.
 */
package com.callazo.salamander.common;

import com.callazo.salamander.foundation.connection.SalConnectionType;
import com.callazo.salamander.foundation.types.Sal;
import com.callazo.salamander.foundation.types.SalTypeToLoad;
import com.callazo.salamander.service.SalamanderServiceProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class ResourceLord {

	public static String getTemporaryFolder() {
		return getPropertyValue("data.temp");
	}

	private static String getPropertyValue(String key) {
		String value = null;
		try {
			String propertiesPath = SalamanderServiceProvider.instance().provide().getPropertiesDirectory().getPath() + File.separator + "salamander.properties";
			// This key is answered before the file is opened, so the path is returned even when
			// the file does not exist yet.
			if (key.equals("properties.path")) {
				return propertiesPath;
			}
			File propertiesFile = new File(propertiesPath);

			try (FileInputStream inFile = new FileInputStream(propertiesFile)) {
				Properties properties = new Properties();
				properties.load(inFile);
				value = evaluateProperty(properties.getProperty(key), properties);
			}
		} catch (Exception e) {
			value = null;
		}
		return value;
	}

	public static void setPropertyValue(String key, String value) {
		try {
			// This loads the file into its own Properties, changes the key and writes it back.
			Properties properties = new Properties();
			// Uses the same path that the getters read from.
			String propertiesPath = getPropertiesPath();
			File propertiesFile = new File(propertiesPath);
			// The file must already exist, since it is read before being written; otherwise the
			// IOException is only printed and nothing is saved.
			try (FileInputStream inFile = new FileInputStream(propertiesFile)) {
				properties.load(inFile);
			}
			properties.setProperty(key, value);
			// store rewrites the whole file from the loaded entries, so existing comments and line
			// order are not kept.
			try (FileOutputStream outFile = new FileOutputStream(propertiesFile)) {
				properties.store(outFile, null);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Replaces {key} references in the value with the referenced property, recursively. */
	private static String evaluateProperty(String value, Properties properties) {
		// Only the first '{' and first '}' are used per pass. With a=x and b=y, "{a}/{b}" becomes
		// "x/{b}" and the recursive call gives "x/y".
		int begIndex = value.indexOf('{');
		int endIndex = value.indexOf('}');
		if (begIndex > -1 && endIndex > -1) {
			String newKey = value.substring(begIndex + 1, endIndex);
			String newValue = properties.getProperty(newKey);
			String leading = "";
			String trailing = "";
			if (begIndex > 0) {
				// The prefix ends just before '{': "a/{x}" with x=b gives "a/b".
				leading = value.substring(0, begIndex);
			}
			if (endIndex < value.length() - 1) {
				trailing = value.substring(endIndex + 1, value.length());
			}
			// An unknown referenced key concatenates as the text "null", so "{zz}/c" becomes
			// "null/c".
			value = leading + newValue + trailing;
			if (value.indexOf('{') > -1 && value.indexOf('}') > -1) {
				value = evaluateProperty(value, properties);
			}
		}

		return value;
	}

	public static String getCtrlSpecBuilderGuestPath() {
		return getPropertyValue("ctrlspecbuilder.guestdata");
	}

	public static String getCtrlSpecBuilderUserPath() {
		return getPropertyValue("ctrlspecbuilder.userdata");
	}

	public static SalTypeToLoad getSalTypesToLoad() {
		// valueOf throws IllegalArgumentException for a name that is not a constant, and
		// NullPointerException if the property is missing.
		return SalTypeToLoad.valueOf(getPropertyValue("salamander.connection.salsToLoad"));
	}

	public static String getPropertiesPath() {
		return getPropertyValue("properties.path");
	}

	/** Produces the database server port */
	public static int getDBPort() {
		// The port is fixed here and is not read from the properties file.
		return 5432;
	}

	/** Produces the database server address */
	public static String getDBAddress(Sal sal) {
		// For a database name "main" the key looked up is "dbconnection.main.dbAddress".
		return getPropertyValue("dbconnection." + sal.getDatabaseName() + ".dbAddress");
	}

	public static SalConnectionType getConnectionType() {
		// An unrecognised or missing value yields a null connection type.
		return SalConnectionType.getType(getPropertyValue("salamander.connection.type"));
	}

}
