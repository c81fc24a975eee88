package com.callazo.launcher.classpath.jar;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the jar files of a class path wildcard folder ("lib/*").
 */
public class JarFileFilter implements FileFilter
{
    public boolean accept(File file)
    {
        // Case-insensitive, so "Foo.JAR" counts; a directory named like a jar does not.
        return file.isFile() && file.getName().toLowerCase().endsWith(".jar");
    }
}
