package com.callazo.green.common.pageconversions.graphics.process;

import com.callazo.green.common.PropertyResource;
import com.callazo.green.common.pageconversions.graphics.ConversionException;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.zip.ZipOutputStream;

import org.jdom.Element;

/**
 * Locates source resources such as images and property files, records the ones used and copies
 * them into the packaged view.
 */
public interface IResourceManager {

    /**
     * The resource manager needs to combine the request with the processor memory context to determine if the
     * resource has already been handled or if it is a found resource.
     *
     * @param source        The resource value to handle.
     * @param target        The element that accesses the resource.
     * @throws com.callazo.green.common.pageconversions.graphics.ConversionException
     *          If there is a problem retrieving the resource.
     */
    void handle(String source, Element target) throws ConversionException;

    /**
     * Writes each collected resource file as an entry in the open zip; the stream is left open for
     * further entries.
     */
    void addResourceFiles(ZipOutputStream out) throws IOException;

    boolean isSystemFile(File file);

    PropertyResource retrievePropertyResource(String resource, Locale defaultLocale) throws ConversionException;

    File getFile(String path);

    boolean isInCurrentDirectory(File file);

    String getResourceFileName(String s);

}
