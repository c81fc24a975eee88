package com.callazo.launcher.classpath;

import com.callazo.launcher.LaunchException;
import com.callazo.launcher.classpath.jar.JarFinder;

import java.io.File;
import java.net.URL;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PathToUrlResolver {
	private static final String WILDCARD_SUFFIX = "/*";
	private UrlSet urlSet;
	private JarFinder jarFinder;
	private FileSystemAbstraction fileSystemAbstraction;

	public PathToUrlResolver() {
		this(new UrlSet(), new JarFinder(), new FileSystemAbstraction());
	}

	public PathToUrlResolver(UrlSet urlSet, JarFinder jarFinder, FileSystemAbstraction fileSystemAbstraction) {
		this.urlSet = urlSet;
		this.jarFinder = jarFinder;
		this.fileSystemAbstraction = fileSystemAbstraction;
	}

	@NotNull
	public URL[] resolveToAbsoluteUrls(@NotNull List<String> pathStrings) throws LaunchException {
		// Clearing first makes a reused resolver return only this call's entries, in the order
		// given.
		urlSet.clear();

		for (String pathString : pathStrings) {
			processPath(pathString);
		}

		return urlSet.convertToArray();
	}

	private void processPath(String pathString) throws LaunchException {
		if (pathString.endsWith(WILDCARD_SUFFIX)) {
			processWildCardPath(pathString);
		} else {
			urlSet.addFileIfExists(fileSystemAbstraction.newFile(pathString));
		}
	}

	private void processWildCardPath(String pathString) throws LaunchException {
		String path = pathString.substring(0, pathString.length() - WILDCARD_SUFFIX.length());
		List<File> subFiles = jarFinder.locateAllJarFiles(fileSystemAbstraction.newFile(path));

		for (File subFile : subFiles) {
			urlSet.addFileIfExists(subFile);
		}
	}
}
