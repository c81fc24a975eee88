package com.callazo.green.common.trace;

import java.io.File;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * File chooser filter that accepts directories and the files with one extension.
 */
public class ExampleFileFilter extends FileFilter
{
    private final FileNameExtensionFilter filter;

    public ExampleFileFilter(String extension, String description)
    {
        // FileNameExtensionFilter accepts every directory and compares the extension ignoring
        // case. The extension is given without its dot.
        filter = new FileNameExtensionFilter(description + " (*." + extension + ")", extension);
    }

    public boolean accept(File f)
    {
        return filter.accept(f);
    }

    public String getDescription()
    {
        return filter.getDescription();
    }
}
