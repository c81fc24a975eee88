/*
 * Reads a zipped interop graphic into a JDOM document for the base converter. createDom opens the
 * archive and parses the first XML entry it meets. It extracts every other file entry whose path
 * resolves inside a _temp folder beside the archive, then points each element whose src attribute
 * equals an extracted entry's name at the _temp copy. Finally every element is moved into the
 * interop namespace. processDocument does nothing, so convertDocument only builds the DOM and sets
 * the instance name.
 */
package com.callazo.green.common.pageconversions.graphics;

import com.callazo.green.common.FileHelper;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.Parent;
import org.jdom.filter.Filter;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

/**
 * Converts interop graphics to cjv.
 */
public class InterOpGraphicToCjvConverter
	extends PageConverter
{
	List sourceElements;

	public InterOpGraphicToCjvConverter(File source, Locale defaultLocale)
		throws CJFatalGraphicsConversionException
	{
		sourceElements = new ArrayList();
		this.source = source;
		// The memory is tagged with the INTEROP source type ("legacy") and keeps the default
		// locale and source file.
		memory = new ProcessMemory(PageConverter.INTEROP, defaultLocale, source);
	}

	protected void createDom()
	{
		ZipFile graphic = null;
		try
		{
			graphic = new ZipFile(source);

			Map imageMap = new HashMap();
			File tempDir = new File(source.getParentFile(), "_temp");
			if(!tempDir.exists())
				tempDir.mkdir();

			for(Enumeration entries = graphic.entries(); entries.hasMoreElements();)
			{
				ZipEntry nextEntry = (ZipEntry)entries.nextElement();
				if(!nextEntry.isDirectory())
				{
					// Only the first .xml entry is parsed; once resultDoc is set, later .xml
					// entries fall through to the extraction branch like any image.
					if(nextEntry.getName().endsWith(".xml") && resultDoc == null)
					{
						InputStream in = graphic.getInputStream(nextEntry);

						SAXBuilder builder = new SAXBuilder();
						// External general and parameter entities are switched off, so the parser
						// never loads outside files named in the XML.
						builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
						builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
						resultDoc = builder.build(in);
					}
					else
					{
						String entryName = nextEntry.getName();
						// Entries whose canonical path would land outside _temp, such as
						// "../x.gif", are neither extracted nor mapped.
						if(isWithinDirectory(tempDir, entryName))
						{
							FileHelper.extractZipFile(graphic, nextEntry, tempDir);
							// Maps the archive name to its relative copy, e.g. "img/logo.gif"
							// becomes "_temp/img/logo.gif".
							imageMap.put(entryName, (new StringBuffer()).append("_temp/").append(entryName).toString());
						}
					}
				}
			}

			for(Iterator iterator = imageMap.entrySet().iterator(); iterator.hasNext();)
			{
				java.util.Map.Entry imageEntry = (java.util.Map.Entry)iterator.next();
				// Finds every element in the document whose src matches the archive entry name
				// exactly.
				List interopXMLElements = XPath.selectNodes(resultDoc.getRootElement(), (new StringBuffer("//*[@src='")).append((String)imageEntry.getKey()).append("']").toString());
				for(Iterator xmlElementIter = interopXMLElements.iterator(); xmlElementIter.hasNext();)
				{
					Element element = (Element)xmlElementIter.next();
					element.setAttribute("src", (String)imageEntry.getValue());
				}

			}

		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		catch(JDOMException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Runs even after a caught error, as long as some document was parsed.
			if(resultDoc != null)
				alterElementsNamespace(resultDoc);
			FileHelper.closeQuiet(graphic);
		}
	}

	private static boolean isWithinDirectory(File dir, String entryName)
		throws IOException
	{
		String base = dir.getCanonicalPath();
		String target = new File(dir, entryName).getCanonicalPath();
		// Appending the separator stops a sibling such as "_temp2" from passing the prefix test.
		return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
	}

	/**
	 * Recurses from the document down; the document itself is not an Element, so only real
	 * elements get the namespace.
	 */
	private void alterElementsNamespace(Parent parent)
	{
		if(parent instanceof Element)
			((Element)parent).setNamespace(Namespace.getNamespace("interop", "http://www.callazo.com/interop"));
		List content = parent.getContent(new Filter()
		{

			public boolean matches(Object o)
			{
				return o instanceof Element;
			}
		});
		for(Iterator iterator = content.iterator(); iterator.hasNext();)
		{
			alterElementsNamespace((Element)iterator.next());
		}
	}

	protected void processDocument()
	{
	}
}
