package com.callazo.green.extensionsupport.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * Reads an extension's description, the XML file "info.xml" at the top of the extension's folder
 * or archive. Its root holds display-name, version, vendor, description, the requirements and one
 * element per provider naming the provider class.
 */
public abstract class InfoDataLoader {
    public static final String INFO_FILE = "info.xml";
    private static final String ROOT_NAME = "extension";

    /**
     * @return the folder or archive the extension comes from, or null if it has none
     */
    public abstract File getSourceFile();

    /**
     * @return the root element of the description; an extension without one gets an empty root
     */
    public abstract Element load() throws IOException, JDOMException;

    protected static Element parse(InputStream in) throws IOException, JDOMException {
        SAXBuilder builder = new SAXBuilder();
        // refuse DOCTYPE declarations so no external entities get resolved
        builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // Detached so the root can be kept, or added to another document, without its parent
        // Document.
        return (Element) builder.build(in).getRootElement().detach();
    }

    protected static Element emptyRoot() {
        return new Element(ROOT_NAME);
    }

    /**
     * Loads the description of an extension held in a folder or in a zip archive (.addon,
     * .builtin or .war).
     */
    public static class ExtensionLoader extends InfoDataLoader {
        private final File source;

        public ExtensionLoader(File source) {
            this.source = source;
        }

        @Override
        public File getSourceFile() {
            return source;
        }

        @Override
        public Element load() throws IOException, JDOMException {
            // Any source that is not a directory is opened as a zip, so a missing or non-zip file
            // raises an IOException, which getInfo turns into a licence problem.
            if (source.isDirectory()) {
                File infoFile = new File(source, INFO_FILE);
                // No info.xml means an empty description, not an error.
                if (!infoFile.isFile())
                    return emptyRoot();
                try (InputStream in = new java.io.FileInputStream(infoFile)) {
                    return parse(in);
                }
            }
            try (ZipFile zip = new ZipFile(source)) {
                // Only an entry at the top of the archive matches; an info.xml inside a folder of
                // the archive is not found.
                ZipEntry entry = zip.getEntry(INFO_FILE);
                if (entry == null)
                    return emptyRoot();
                try (InputStream in = zip.getInputStream(entry)) {
                    return parse(in);
                }
            }
        }
    }

    /**
     * Description of the system extension, the core itself, which has no source of its own.
     */
    public static class SystemLoader extends InfoDataLoader {
        @Override
        public File getSourceFile() {
            return null;
        }

        @Override
        public Element load() {
            // Always empty, so the system extension has no requirements and always passes
            // verifyLicenseRequirements.
            return emptyRoot();
        }
    }
}
