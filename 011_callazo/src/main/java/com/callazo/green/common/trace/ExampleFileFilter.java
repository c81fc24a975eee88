package com.callazo.green.common.trace;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows directories and the files with one extension.
 */
public class ExampleFileFilter extends FileFilter {
    private final String extension;
    private final String description;

    /**
     * @param extension the extension without its dot, matched ignoring case
     */
    public ExampleFileFilter(String extension, String description) {
        this.extension = extension.toLowerCase();
        this.description = description;
    }

    public boolean accept(File file) {
        return file.isDirectory() || file.getName().toLowerCase().endsWith("." + extension);
    }

    public String getDescription() {
        return description + " (*." + extension + ")";
    }
}
