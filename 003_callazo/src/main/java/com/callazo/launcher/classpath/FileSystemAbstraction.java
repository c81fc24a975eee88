/*
 * Creates a File from a path string for PathToUrlResolver.
 */
package com.callazo.launcher.classpath;

import java.io.File;

public class FileSystemAbstraction {
	public File newFile(String path) {
		return new File(path);
	}

}
