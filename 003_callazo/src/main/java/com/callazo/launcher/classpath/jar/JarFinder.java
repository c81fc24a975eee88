/*
 * Lists the files JarFileFilter accepts in a directory, or an empty list when listFiles returns
 * null.
 */
package com.callazo.launcher.classpath.jar;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class JarFinder {

	public List<File> locateAllJarFiles(File file) {
		File[] files = file.listFiles(new JarFileFilter());

		if (files == null) {
			return Collections.emptyList();
		}

		// listFiles returns entries in no fixed order, so the order of JARs from one wildcard
		// directory can vary.
		return Arrays.asList(files);
	}


}
