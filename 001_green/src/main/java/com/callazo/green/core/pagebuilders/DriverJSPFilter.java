/*
 * Rewrites a JSP file in place so that the first include of properties_include.jsp points at
 * static_properties_include.jsp. filter reads the whole file line by line with CRLF endings,
 * replaces one occurrence, writes the text to a temporary file and copies it over the original.
 * Files without the string stay unchanged, and IO errors are ignored.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.common.FileHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class DriverJSPFilter
{
	private final String SEARCH_STRING =  "includes/properties_include.jsp";
	private final String REPLACE_STRING = "includes/static_properties_include.jsp";
	public static void main(String [] args)
	{
		DriverJSPFilter filter = new DriverJSPFilter();
		File file = new File("c:/webctrl2_0/webroot/testsystem/properties/lvl5/drv_lge_1-70-022_drvlgepars_template.jsp");
		filter.filter(file);
	}

	public DriverJSPFilter()
	{
	}

	public void filter(File jspPage)
	{
		StringBuffer content = new StringBuffer();
		try
		{
			FileReader fileReader = new FileReader(jspPage);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			String line = bufferedReader.readLine();

			while (line != null)
			{
				content.append(line);
				content.append("\r\n");

				line = bufferedReader.readLine();
			}

			bufferedReader.close();
			fileReader.close();

			int index = content.indexOf(SEARCH_STRING);
			// Only a match after position 0 is rewritten; a match at index 0 or no match (-1)
			// leaves the file as is.
			if (index > 0)
			{
				content.replace(index, index + SEARCH_STRING.length(), REPLACE_STRING);
				// The edited text goes to a temporary file first, which is copied over the page
				// and then deleted.
				File output = File.createTempFile("filtered", "_deleteme");
				FileWriter fileWriter = new FileWriter(output);
				BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
				bufferedWriter.write(content.toString());
				bufferedWriter.close();
				fileWriter.close();
				FileHelper.fileCopy(output, jspPage, true, false);
				output.delete();
			}
		}

		catch (FileNotFoundException e)
		{
		}
		catch (IOException e)
		{
		}
	}
}
