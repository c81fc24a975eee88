/*
 * Reads and writes the saved-script list as XML: a root element with one script element per entry,
 * holding the file's absolute path and the display name as attributes. Reading returns an empty
 * list when the file is missing or fails to parse, and skips entries that lack either attribute.
 * Writing rewrites the whole file.
 */
package com.callazo.green.toolscommon.script.foundation;

import com.callazo.green.common.FileHelper;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class SavedScriptsReaderWriter
{
	private static final String SCRIPT_TAG = "script";
	private static final String FILE = "file";
	private static final String DISPLAY_NAME = "name";

	/**
	 * Never returns null. Any root element name is accepted, only its direct script children are
	 * read, and the list keeps their document order.
	 */
	public static List<SavedScriptInfo> readScriptInfo(java.io.File setupFile)
	{
		List<SavedScriptInfo> scriptInfoList = new ArrayList<SavedScriptInfo>();

		if (setupFile.exists())
		{
			 SAXBuilder builder = new SAXBuilder();
			 // never resolve external entities or DTDs from the settings file
			 builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			 builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			 builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			 Document document = null;

			 try
			 {
				 document = builder.build(setupFile);
			 }
			 catch (Exception e)
			 {
				 e.printStackTrace();
				 // A parse failure yields an empty list instead of an exception, so callers see a
				 // broken file the same way as an empty one.
				 return scriptInfoList;
			 }
			Element rootElement = document.getRootElement();
			List children = rootElement.getChildren(SCRIPT_TAG);
			for (Object aChildren : children)
			{
				Element scriptElement = (Element)aChildren;
				readSingleScriptElement(scriptElement, scriptInfoList);
			}
		}
		return scriptInfoList;
	}

	private static void readSingleScriptElement(Element scriptElement, List<SavedScriptInfo> scriptInfoList)
	{
		String filePath = scriptElement.getAttributeValue(FILE);
		String displayName = scriptElement.getAttributeValue(DISPLAY_NAME);
		// An entry missing either attribute is dropped; for example, a script element with only a
		// file attribute is skipped.
		if ((filePath != null) && (displayName != null))
		{
			scriptInfoList.add(new SavedScriptInfo(new java.io.File(filePath), displayName));
		}
	}

	/**
	 * I/O errors are printed and not rethrown, so this method returns normally either way.
	 */
	public static void writeScriptInfo(List<SavedScriptInfo> scriptInfoList, java.io.File setupFile)
	{
		Element rootElement = new Element("scripts");

		for (SavedScriptInfo scriptInfo : scriptInfoList)
		{
			writeSingleScriptElement(rootElement, scriptInfo);
		}

		FileOutputStream fileOutputStream = null;
		BufferedOutputStream bufferedOutputStream = null;

		try
		{
			fileOutputStream = new FileOutputStream(setupFile);
			bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
			XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
			outputter.output(rootElement, bufferedOutputStream);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// The buffered stream is closed first so that its buffer is flushed into the file
			// stream, which is then closed as well.
			FileHelper.closeQuiet(bufferedOutputStream);
			FileHelper.closeQuiet(fileOutputStream);
		}
	}

	private static void writeSingleScriptElement(Element parentElement, SavedScriptInfo scriptInfo)
	{
		Element scriptElement = new Element(SCRIPT_TAG);
		parentElement.addContent(scriptElement);

		// Paths are stored in absolute form, so a relative file reads back as its path resolved
		// against the working directory at write time.
		scriptElement.setAttribute(FILE, scriptInfo.getFile().getAbsolutePath());
		scriptElement.setAttribute(DISPLAY_NAME, scriptInfo.getDisplayName());
	}
}
