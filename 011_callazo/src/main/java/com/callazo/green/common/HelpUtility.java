/*
 * Loads a named properties file from the help folder under the product's properties directory. Any
 * read failure is turned into a FileNotFoundException that names the file's absolute path.
 */
package com.callazo.green.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class HelpUtility
{
	public static File helpPropertiesDir = new File(CJProduct.getPropertiesDir(), "help");

	public static Properties loadHelpProperties(String propertiesFileName) throws FileNotFoundException
	{
		File helpPropertiesFile = new File(helpPropertiesDir, propertiesFileName);
		
		try
		{
			InputStream inputStream = FileHelper.getStreamFromFile(helpPropertiesFile);
			Properties helpProperties = new Properties();
			helpProperties.load(inputStream);
			inputStream.close();
			return helpProperties;
		}
		catch (IOException e)
		{
			// Every IOException from opening or loading the file ends up here, not only a missing
			// file.
			throw new FileNotFoundException("The help properties file '" + helpPropertiesFile.getAbsolutePath() + "' was not found!");
		}
	}
}
