package com.callazo.green.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.zip.ZipEntry;

/**
 * This class loads language pack properties.
 */
public class LangPackClassLoader extends ClassLoader
{
	public static File langPacks = new File(CJProduct.getResourcesDir(), "langpacks");

	/**
	 * Given the filename of a resource, find and return an InputStream for it from the lang_*.pack files.
	 *
	 * @param name a <code>String</code> specifying the name
	 *             of the resource.
	 * @return If the resource could not be found or could not be read, <code>null</code> is returned; otherwise an
	 *         <code>InputStream</code> for reading the resource is returned.
	 *
	 */
	public InputStream getResourceAsStream(String name)
	{
		PropertyEntry entry = new PropertyEntry(name);
		return entry.getStream();
	}

	/**
	 * ResourceBundle (Java 9 on) reads a properties bundle through getResource, so a pack entry is
	 * handed out as a URL whose stream is the one getResourceAsStream gives.
	 */
	protected URL findResource(final String name)
	{
		if (!new PropertyEntry(name).isValid())
			return null;
		try
		{
			return new URL(null, "langpack:" + name, new URLStreamHandler()
			{
				protected URLConnection openConnection(URL url)
				{
					return new URLConnection(url)
					{
						public void connect()
						{
						}

						public InputStream getInputStream() throws IOException
						{
							InputStream stream = getResourceAsStream(name);
							if (stream == null)
								throw new IOException("cannot read " + name);
							return stream;
						}
					};
				}
			});
		}
		catch (MalformedURLException e)
		{
			return null;
		}
	}

	private static class PropertyEntry
	{
		private ZippedFile file;
		private ZipEntry entry;
		private String langExt; // i.e. en_US, en, iw, etc.
		private String encoding = "UTF-8"; // default encoding

		private PropertyEntry(String name)
		{
			try
			{
				// Splits a name like Dialogs_en_US.properties at the first '_' and the first '.',
				// giving Dialogs and en_US.
				int langBegin = name.indexOf("_");
				if (langBegin != -1)
				{
					// A name whose first '.' is missing or comes before its first '_' gets no entry.
					int langEnd = name.indexOf(".");
					if (langEnd < langBegin)
						return;
					String fileName = name.substring(0, langBegin); // i.e. Dialogs
					langExt = name.substring(langBegin + 1, langEnd);
					file = new ZippedFile(langPacks, "lang_" + langExt + ".pack");
					entry = file.getEntry(fileName + ".properties");
					if (entry == null)
					{
						// The .native entry is read with the language's own encoding; .properties
						// entries stay UTF-8.
						entry = file.getEntry(fileName + ".native"); // other encoding, taken from the language info
						if (entry != null)
						{
							encoding = LanguageManager.getLanguageManager().findLangInfo(langExt).getEncoding();
						}
					}
				}
			}
			catch (IOException e)
			{
				CJProduct.logFault("Language pack file is corrupt: ", e);
			}

		}

		private boolean isValid()
		{
			return (file != null && entry != null);
		}

		public InputStream getStream()     
		{
			try
			{
				if (!isValid())
				{
					return null;
				}
				// The resource is converted from its encoding to properties escapes; any failure
				// returns null, which callers treat as not found.
				return Native2Ascii.convert(file.getInputStream(entry),encoding);
			}
			catch (Exception e)
			{
				CJProduct.logFault("Error reading language resources: ", e);
				return null;
			}
		}
	}
}
