/*
 * Reads properties files and rewrites them in place while keeping their line layout.
 * updatePropertyFile returns without writing when the loaded properties equal the new ones.
 * Otherwise it copies the old file line by line into tmp.properties beside it, rewriting lines of
 * changed keys and appending keys no line held. The original is then replaced by rename or,
 * failing that, by copy.
 */
package com.callazo.green.common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

public class PropertyFileUtils {

	/**
	 * Utility method for reading a property file directly and returning as a Properties objects.
	 *
	 * @param propFile
	 * 		the file containing the properties data
	 */
	public static Properties loadPropertyFile(File propFile) throws IOException {
		try (InputStream propIs = FileUtils.openInputStream(propFile)) {
			Properties p = new Properties();
			p.load(propIs);
			return p;
		}
	}

	public static void updatePropertyFile(File propertyFile, Properties newProperties) throws IOException {
		File directory = propertyFile.getParentFile();
		File tmpFile   = new File(directory, "tmp.properties");
		boolean keepTmp = false;
		try {
			Properties oldProperties = loadPropertyFile(propertyFile);
			//break out if the old properties is the same as the new (do not take a file handle if no write is necessary!)
			if (areSameProperties(oldProperties, newProperties)) return;
			BufferedReader reader = new BufferedReader(new FileReader(propertyFile));
			BufferedWriter writer = new BufferedWriter(new FileWriter(tmpFile));
			writePropertiesToTmpFile(newProperties, oldProperties, reader, writer);
			reader.close();
			writer.close();
			propertyFile.delete();
			keepTmp = true;
			// renameTo signals failure by returning false rather than throwing, so copying is the
			// fallback.
			if (!tmpFile.renameTo(propertyFile)) {
				FileUtils.copyFile(tmpFile, propertyFile);
			}
			keepTmp = false;
		} finally {
			// kept when a failed copy left it the only copy
			if (!keepTmp)
				tmpFile.delete();
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void writePropertiesToTmpFile(Properties newProperties, Properties oldProperties, BufferedReader reader, BufferedWriter writer) throws IOException {
		// Each key leaves this list once its line is rewritten, so only the first matching line
		// per key changes and whatever remains is appended at the end.
		List propsToChange = new ArrayList(newProperties.size());
		Enumeration e = newProperties.propertyNames();
		while (e.hasMoreElements()) {
			propsToChange.add(e.nextElement());
		}

		String aLine = null;
		while ((aLine = reader.readLine()) != null) {
			int  endIndex = aLine.indexOf('=');
			// Only lines containing '=' are candidates; other lines, and every line once all keys
			// are placed, are copied unchanged.
			if (endIndex != -1 && !propsToChange.isEmpty()) {
				int     startIdx = 0;
				boolean isCommented = false;
				// For a commented line the key starts after '#' and any following whitespace, e.g.
				// "#  port=80" gives startIdx 3 and key "port"; the loop stops at '=' at the
				// latest.
				if (aLine.startsWith("#")) {
					isCommented = true;
					do {
						startIdx++;
					} while (Character.isWhitespace(aLine.charAt(startIdx)));
				}
				String lhs = aLine.substring(startIdx, endIndex);
				String propToFind = lhs.trim();
				int idx = propsToChange.indexOf(propToFind);
				// A commented line is rewritten only when the old file has no active value for the
				// key, and because lhs omits the '#', this uncomments it.
				if (idx != -1 && (!isCommented || oldProperties.getProperty(propToFind) == null)) {
					String name = (String) propsToChange.remove(idx);
					String value = newProperties.getProperty(name);
					if ("java.null".equals(value)) {
						//a value of java.null comments the property out, keeping its old value
						String oldValue = oldProperties.getProperty(name);
						aLine = "# " + lhs + "= " + oldValue;
					} else {
						aLine = lhs + "= " + escapeValue(newProperties.getProperty(name));
					}
				}
			}
			writer.write(aLine);
			writer.newLine();
		}
		if (!propsToChange.isEmpty()) {
			writer.newLine();
			for (Object aPropsToChange : propsToChange) {
				String prop = (String) aPropsToChange;
				String value = newProperties.getProperty(prop);
				if ("java.null".equals(value)) {
					continue; // we don't add java.null values for comments
				}
				writer.write(prop + "= " + escapeValue(newProperties.getProperty(prop)));
				writer.newLine();
			}
		}
	}

	@SuppressWarnings("rawtypes")
	private static boolean areSameProperties(Properties oldProps, Properties newProps) {
		// Equal sizes plus every old key having the same value in the new set mean both hold the
		// same pairs.
		if (oldProps.size() != newProps.size()) {
			return false;
		}
		Enumeration e = oldProps.propertyNames();
		while (e.hasMoreElements()) {
			String name  = (String) e.nextElement();
			String value = oldProps.getProperty(name);
			String valueInNewProps = newProps.getProperty(name);
			if (valueInNewProps == null) return false;
			if (!valueInNewProps.equals(value))
				return false;
		}
		return true;
	}

	/** Escapes a value the way Properties.load reads it back. */
	static String escapeValue(String value) {
		StringBuilder sb = new StringBuilder(value.length() * 2);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\t': sb.append("\\t"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\f': sb.append("\\f"); break;
				// Properties.load strips leading whitespace from a value, so only a space at index
				// 0 needs escaping.
				case ' ': sb.append(i == 0 ? "\\ " : " "); break;
				default:
					if (c < 0x20 || c > 0x7e) {
						sb.append(String.format("\\u%04X", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}
}
