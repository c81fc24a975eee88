/*
 * Base for converters that turn a source file into CJV. convertDocument runs createDom and then
 * processDocument, and only then names the instance. Any exception is rethrown as a
 * CJFatalGraphicsConversionException.
 */
package com.callazo.green.common.pageconversions.graphics;

import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;

import java.io.File;

import org.jdom.Document;

/**
 * PageConverter converts a source file of a given type into
 * CJV for output.
 */
public abstract class PageConverter
{
    public static final String FPJSP = "front-page";
    public static final String INTEROP = "legacy";

    protected ProcessMemory memory;

    protected File source = null;

    // the source document
    protected Document resultDoc = null;

    protected abstract void createDom() throws CJFatalGraphicsConversionException;

    protected abstract void processDocument() throws CJFatalGraphicsConversionException;

    public ProcessMemory convertDocument() throws CJFatalGraphicsConversionException
    {
        try
        {
            createDom();
            processDocument();
            memory.setInstanceName(makeInstanceName(source));
        }
        catch (Exception e)
        {
            // A runtime exception from a subclass, or from makeInstanceName, is wrapped here too.
            throw new CJFatalGraphicsConversionException("Error: " + e.getMessage(),
                                                         e);
        }

        return memory;
    }

    private String makeInstanceName(File source)
    {
        // Drops the text from the last dot on and adds a suffix, e.g. "report.xml" gives
        // "Report(Converted)". A name with no dot makes substring throw.
        StringBuffer fileName = new StringBuffer(source.getName().substring(0,
                                                                            source.getName().lastIndexOf(".")))
                .append("(Converted)");
        fileName.setCharAt(0, Character.toUpperCase(fileName.charAt(0)));

        return fileName.toString();
    }

}
