package com.callazo.green.common;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * This class loads entire jar files and allows the individual classes to be loaded.
 */
public class JarClassLoader extends URLClassLoader
{
	public JarClassLoader()
	{
		// The context loader is the parent, so classes it can already see are loaded from it and
		// not from the jar.
		super(new URL[]{}, Thread.currentThread().getContextClassLoader());
	}

	public interface JarClassMatcher
	{
		/**
		 * Return true if this class should be kept
		 *
		 * @param clazz class in question
		 * @return true to keep
		 */
		public boolean keepClass(Class clazz);
	}


	public void addJar(JarFile jar)
	{
		try
		{
			// The URL is built from the raw file name, which is not escaped.
			URL url = new URL("file", null, jar.getName());
			addURL(url);
		}
		catch (MalformedURLException e)
		{
			// no op
		}
	}

	public List<Class> getClassesFromJar(JarFile jarFile, JarClassMatcher matcher)
	{
		addJar(jarFile);

		List<Class> classList = new ArrayList<Class>();
		String classPath = null;

		Enumeration jarEntries = jarFile.entries();
		while (jarEntries.hasMoreElements())
		{
			ZipEntry jarEntry = (ZipEntry) jarEntries.nextElement();
			classPath = jarEntry.getName();
			if (classPath.endsWith(".class"))
			{
				String className = formatClassPackage(classPath);
				try
				{
					Class aClass = loadClass(className);
					if (matcher.keepClass(aClass))
						classList.add(aClass);
				}
				catch (Throwable e)
				{
					// failed to load the class
				}
			}
		}

		return classList;
	}

	private String formatClassPackage(String name)
	{
		if (name.endsWith(".class"))
			name = name.substring(0, name.length() - 6); // strip the '.class'
		// Separators are unified before being turned into dots, so com/a/B.class becomes com.a.B.
		name = name.replace('\\', '/');
		name = name.replace('/', '.');
		return name;
	}
}
