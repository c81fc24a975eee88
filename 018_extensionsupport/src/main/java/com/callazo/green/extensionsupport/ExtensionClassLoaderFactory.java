/*
 * Builds one URLClassLoader per extension, with a search path taken from the configured
 * subdirectories of the extension's source, which is either an unpacked directory or an archive
 * file. The constructor normalises the subdirectory names once. createClassLoader then picks the
 * directory or archive path builder, and the resulting loader keeps its Extension so it can be
 * identified later through ExtensionAware.
 */
package com.callazo.green.extensionsupport;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ExtensionClassLoaderFactory {     
    static {
        // Runs once when the class is initialised, so it precedes every class loader this factory
        // builds.
        JarJarURLConnection.register();
    }

    private final String[] subdirs;

    /**
     * Each name gets a trailing slash, so "web" and "web/" both become "web/". getEntries appends
     * "classes/" and "lib/" directly to it.
     */
    public ExtensionClassLoaderFactory(String...subdirs){
        this.subdirs = new String[subdirs.length];

        for (int i = 0; i < subdirs.length; i++) {
            String subdir = subdirs[i];
            this.subdirs[i] = subdir.endsWith("/") ? subdir : subdir + "/";
        }
    }

    public ClassLoader createClassLoader(ClassLoader parent, Extension extension) throws Exception {
        File sourceFile = extension.getSourceFile();
        if (sourceFile.isDirectory()) {
            return new ExtensionAwareURLClassLoader(parent, extension, getSubDirs(sourceFile));
        } else {
            return new ExtensionAwareURLClassLoader(parent, extension, getEntries(sourceFile));
        }
    }

    private URL[] getSubDirs(File sourceFile) throws MalformedURLException {
        List<URL> urls = new ArrayList<URL>();
        for (String subdir : subdirs) {
            File libsDir = new File(new File(sourceFile, subdir), "lib");
            File[] libs = libsDir.listFiles();
            if (libs != null) {
                for (File lib : libs) {
                    urls.add(lib.toURI().toURL());
                }
            }
            urls.add(new File(new File(sourceFile, subdir), "classes").toURI().toURL());
        }
        return urls.toArray(new URL[urls.size()]);
    }

    private URL[] getEntries(File sourceFile) throws IOException {
        final List<URL> urls = new ArrayList<URL>();

        String url = sourceFile.toURI().toURL().toString();

        Set<String> libSubdirs = new TreeSet<String>();
        // All classes/ roots go first, followed by the nested jars. The TreeSet keeps each lib/
        // prefix once, even if a subdirectory was given twice.
        for (String subdir : subdirs) {
            urls.add(new URL("jar:" + url + "!/" + subdir + "classes/"));
            libSubdirs.add(subdir + "lib/");
        }

        try (JarFile jar = new JarFile(sourceFile)) {
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry jarEntry = entries.nextElement();
                String entryName = jarEntry.getName();
                // This is a prefix match, so both "a/lib/x.jar" and "a/lib/deep/y.jar" qualify
                // under "a/lib/".
                if (startsWith(entryName, libSubdirs) && entryName.endsWith(".jar"))
                    urls.add(new URL("jar:jarjar:" + url + "^/" + entryName + "!/"));
            }
        }
        return urls.toArray(new URL[urls.size()]);
    }

    private boolean startsWith(String str, Set<String> starts) {
        for (String start : starts) {
            if (str.startsWith(start))
                return true;
        }
        return false;
    }

    private static class ExtensionAwareURLClassLoader extends URLClassLoader implements ExtensionAware {
        private final Extension extension;

        private ExtensionAwareURLClassLoader(ClassLoader parent, Extension extension, URL... urls) {
            super(urls, parent);
            this.extension = extension;
        }

        @Override
        public Extension getExtension() {
            return extension;
        }
    }
}
