package com.callazo.green.common.pageconversions.graphics.process;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJProduct;
import com.callazo.green.common.FileHelper;
import com.callazo.green.common.PropertyClassLoader;
import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.pageconversions.graphics.CJFatalGraphicsConversionException;
import com.callazo.green.common.pageconversions.graphics.ConversionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

/**
 * WARNING - This class is NOT threadsafe.
 */
public class ResourceManager implements IResourceManager {
    ////////////////////////////////////////////////////////////////////////////
    // INSTANCE fields
    ////////////////////////////////////////////////////////////////////////////

    private String sourceFileName;
    private File directory; // File system directory of source file

    private static File _commonDirectory = new File(CJProduct.webrootDir, "_common"); // System/_common directory

    private File systemDirectory; // the directory for this file's system (the parent of directory where imported chain stops)
    private int lengthOfWebrootPth; // used to calculate common path

    // the path to resources used by this file
    private Map resources = new LinkedHashMap();

    private PropertyClassLoader currentPropertyLoader;
    private PropertyClassLoader systemResourcesPropertyLoader;

    public ResourceManager(File sourceDirectory, String sourceFileName) throws CJFatalGraphicsConversionException {
        this.directory = sourceDirectory;
        this.sourceFileName = sourceFileName;

        this.systemDirectory = sourceDirectory;

        // Determine the base directory of the file's system
        if (!FileHelper.isDescendantOfFile(CJProduct.webrootDir, sourceDirectory))
            throw new CJFatalGraphicsConversionException("Imported file must be child of valid system");
        // Walks up from the source directory until the parent is the webroot, so a system
        // directory is always a direct child of the webroot.
        while (!systemDirectory.getParentFile().equals(CJProduct.webrootDir)) {
            systemDirectory = systemDirectory.getParentFile();

            // Stops the walk if the file system root is reached without meeting the webroot, which
            // would otherwise end in a NullPointerException on the next getParentFile.
            if ( systemDirectory.getParentFile() == null)
                throw new CJFatalGraphicsConversionException("Imported file must be child of valid system");
            // to belt and suspenders the primary check
        }

        // Local subclass used only to set the protected resourceLocation that decides where
        // property files are looked up.
        class RMPropertyClassLoader extends PropertyClassLoader {

            RMPropertyClassLoader(File dir) {
                this.resourceLocation = dir;
            }
        };

        // Now that we have the system directory, we know the resource directory for the system
        this.currentPropertyLoader = new RMPropertyClassLoader(sourceDirectory);
        // System-wide property resources live in the "resources" folder directly under the system
        // directory.
        this.systemResourcesPropertyLoader = new RMPropertyClassLoader(new File(this.systemDirectory, "resources"));

        try {
            // Length of the webroot as a URL path, including any trailing slash that toURL adds
            // for a directory; handle strips this many characters to make a webroot-relative path.
            this.lengthOfWebrootPth = CJProduct.webrootDir.getCanonicalFile().toURL().getFile().length();
        } catch (IOException e) {
            throw new CJFatalGraphicsConversionException(e.getMessage());
        }
    }

    private Map getResources() {
        return resources;
    }

    /**
     * Rewrites the path and bundled attributes of resourceReference: files under _common are
     * referenced in place, anything else is copied into the bundle under resources/.
     */
    public void handle(final String filePath, final Element resourceReference) throws  ConversionException
    {
        File srcFile = null;

        // if filePath is absolute then it is from the webroot directory
        if (filePath.startsWith("/")) {
            srcFile = new File(CJProduct.webrootDir, filePath);
        }
        else {
            srcFile = new File(directory, filePath);
        }

        // A path that is not found is retried in decoded form; the retry is resolved against
        // the same base directory as the first try.
        if (!srcFile.exists()) {
            // the file name may be url encoded, try the decoded form
            srcFile = new File(filePath.startsWith("/") ? CJProduct.webrootDir : directory, CJIO.urlPathToString(filePath));
            if (!srcFile.exists()) {
                throw new ConversionException(ConversionException.RESOURCE_NOT_FOUND, filePath);
            }
        }

        try {
            // Checked on canonical paths after resolution, so a "../" path that escapes the
            // webroot is rejected even though the file exists.
            if (!isWithinWebroot(srcFile)) {
                throw new ConversionException(ConversionException.RESOURCE_NOT_FOUND, filePath);
            }
        } catch (IOException e) {
            throw new ConversionException(ConversionException.RESOURCE_NOT_FOUND, filePath);
        }

        // A map-source-image under _common is still bundled rather than referenced in place.
        if ( FileHelper.isDescendantOfFile(_commonDirectory, srcFile) && !"map-source-image".equals(resourceReference.getName()) ) {
            resourceReference.setAttribute("bundled", "false");
            
            try {
                // The canonical URL path minus the webroot prefix, so "../" points from a system
                // directory back up to the webroot; e.g. a webroot URL path of length 10 and
                // "/web/root/_common/a.gif" give "../_common/a.gif".
                String newPath = new StringBuffer("../").append(srcFile.getCanonicalFile().toURL().getFile().substring(lengthOfWebrootPth)).toString();
                resourceReference.setAttribute("path", CJIO.urlPath(newPath)); 
            } catch (IOException e) {
                // this should never happen so a reasonble path will do...
                resourceReference.setAttribute("path", CJIO.urlPath(filePath)); 
            }
        }
        else {
            // Bundled paths are stored decoded, unlike the encoded path used for _common
            // references.
            final String bundlePath = addResource(srcFile);
            resourceReference.setAttribute("bundled", "true");
            // we are required to ensure that path attribute contains a non-encoded path
            resourceReference.setAttribute("path", CJIO.urlPathToString(bundlePath));
        }
    }

    private static boolean isWithinWebroot(File file) throws IOException {
        String root = CJProduct.webrootDir.getCanonicalPath();
        String path = file.getCanonicalPath();
        // The separator is added so a sibling such as "webroot2" does not match "webroot" as a
        // prefix.
        String prefix = root.endsWith(File.separator) ? root : root + File.separator;
        return path.equals(root) || path.startsWith(prefix);
    }

    /**
     * Returns the in-bundle path for the file, reusing the existing key when the same canonical
     * file was added before.
     */
    private String addResource(File resource) {
        String resourceName = resource.getName();
        final String originalName = resourceName;
        int i = 0;
        // On a name clash with a different file, prefixes a counter to the original name: "a.gif",
        // then "_0a.gif", "_1a.gif", until the key is free or maps to the same file.
        while (resources.containsKey(resourceName)) {
            try 
			{
				// if resources are the same then best use it rather then adding it to the zip file
				if (resource.getCanonicalFile().equals(((File) resources.get(resourceName)).getCanonicalFile()))
				    break;
			} 
			catch (IOException e) { /* should never happen */	}
            resourceName =  new StringBuffer("_").append(i++).append(originalName).toString();
        }

        // Repeating a put for a reused key leaves the LinkedHashMap insertion order unchanged, so
        // zip entries follow first-seen order.
        resources.put(resourceName, resource);

        return new StringBuffer("resources/").append(resourceName).toString();
    }

    /**
     * Writes resources.xml first, then one entry per resource, using the same key-to-name mapping
     * in both so the index matches the entries.
     */
    public void addResourceFiles(ZipOutputStream out) throws IOException {
        Document resourcesXml = new Document();
        resourcesXml.setRootElement(renderResourcesXml());

        out.putNextEntry(new ZipEntry("resources.xml"));
        XMLOutputter outputter = new XMLOutputter();
        outputter.output(resourcesXml, out);
        out.closeEntry();

        for (Iterator iterator = resources.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String resourceBaseName = (String) entry.getKey();
            File originalResource = (File) entry.getValue();

            out.putNextEntry(new ZipEntry(getResourceFileName(resourceBaseName)));

            FileInputStream in = null;
            try {
                in = new FileInputStream(originalResource);

                // Copies one byte at a time; if a read fails, the entry is closed with whatever
                // was already written.
                for (int next = in.read(); next != -1; next = in.read()) {
                    out.write(next);
                }
            } catch (IOException e) {
                // an unreadable resource leaves its entry incomplete
            }
            finally {
                if (in != null) {
                    try {
                        in.close();
                    }
                    catch (IOException e) {
                        // ignore
                    }
                }
            }

            // Closed even after a failed copy so the next putNextEntry starts a new entry.
            out.closeEntry();
        }
    }

    private Element renderResourcesXml() {
        // <resources>
        //   <resource original-file-name="filename.xxx" key="resources/filename.xxx" is-hidden="false"/>
        // </resources>
        Element resources = new Element("resources");

        Element nextResource;

        Map resourceMap = getResources();
        String resourceName;
        for (Iterator iterator = resourceMap.keySet().iterator(); iterator.hasNext();) {
            resourceName = (String) iterator.next();

            nextResource = new Element("resource");
            nextResource.setAttribute("original-file-name", resourceName);
            nextResource.setAttribute("key", getResourceFileName(resourceName));
            nextResource.setAttribute("is-hidden", "false");

            resources.addContent(nextResource);
        }

        return resources;
    }

    /**
     * Decodes the name before adding the prefix, so an encoded name and its decoded form map to
     * the same entry.
     */
    public String getResourceFileName(String fileName) {
        return new StringBuffer("resources/").append(CJIO.urlPathToString(fileName)).toString();
    }

    /**
     * Resolves like handle, but without the decoded-name retry; returns the uncanonicalised file
     * if canonicalisation fails.
     */
    public File getFile(final String path) 
    {
		File file;
    	// if filename is absolute then it is from the webroot directory
        if (path.startsWith("/")) {
            file = new File(CJProduct.webrootDir, path);
        }
        else 
        {
            file = new File(directory, path);
        }

        try 
		{
			return file.getCanonicalFile();
		} 
		catch (IOException e) { /* should never happen  */ }
		return file;        
    }

    public boolean isSystemFile(File file)
    {
        // this makes the assumption that the systemfiles directory is a subdirectory of the common directory.
        return FileHelper.isDescendantOfFile(_commonDirectory, file);
    }

    /**
     * A null resource means the property file that shares the source file's base name, e.g.
     * "page.xml" gives "page"; any other name must start with "resources/" and is loaded from the
     * system resources folder.
     */
    public PropertyResource retrievePropertyResource(String resource, Locale locale) throws ConversionException {
        PropertyClassLoader loader = null;
        if ( resource == null ) 
        {
            // local resource file with the same name as the file it is being used by
            loader = this.currentPropertyLoader;
            // now the file name
            final int lastPeriod = sourceFileName.lastIndexOf(".");
            if ( lastPeriod > -1 ) {
                resource = sourceFileName.substring(0, lastPeriod);
            }
            else {
                // no . in the filename, use the whole name
                resource = sourceFileName;
            }
        }
        else {
            // the property class loader is the system resource folder
            loader = this.systemResourcesPropertyLoader;
            if ( !resource.startsWith("resources/") ) {
                throw new ConversionException(ConversionException.INVALID_FORMAT, resource + " is not of the correct format");
            }
            // Drops only the first segment, so "resources/sub/name" becomes "sub/name".
            resource = resource.substring(resource.indexOf("/") + 1);
        }
        return new PropertyResource(locale, resource, loader);
    }

    public boolean isInCurrentDirectory(File file)
    {
        return FileHelper.isDescendantOfFile(directory, file);
    }
}
