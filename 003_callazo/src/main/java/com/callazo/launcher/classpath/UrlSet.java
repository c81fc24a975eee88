/*
 * Keeps URLs in insertion order, and a linear contains check skips any URL already present. Only
 * files that exist when added are kept.
 */
package com.callazo.launcher.classpath;

import com.callazo.launcher.LaunchException;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class UrlSet {
	private List<URL> urls;

	public UrlSet() {
		this(new ArrayList<URL>());
	}

	public UrlSet(List<URL> urls) {
		this.urls = urls;
	}

	public void clear() {
		urls.clear();
	}

	public void addFileIfExists(File file) throws LaunchException {
		try {
			if (file.exists()) {
				// File.toURI gives an absolute URI and adds a trailing slash for an existing
				// directory, which URLClassLoader needs to treat the URL as a directory.
				URL url = file.toURI().toURL();

				if (!urls.contains(url)) {
					urls.add(url);
				}
			}
		} catch (MalformedURLException e) {
			throw new LaunchException("Could not add absolute path", e);
		}
    }

	public URL[] convertToArray() {
		return urls.toArray(new URL[urls.size()]);
	}

}
