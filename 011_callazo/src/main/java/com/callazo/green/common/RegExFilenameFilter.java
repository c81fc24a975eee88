/*
 * Accepts files whose whole name matches a case-insensitive regular expression, and optionally
 * every directory regardless of its name.
 */
package com.callazo.green.common;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class RegExFilenameFilter implements FileFilter {
    private Pattern pattern;
    private boolean includeDirs;

    public RegExFilenameFilter(String reString, boolean includeDirs) {
        this.pattern = Pattern.compile(reString, Pattern.CASE_INSENSITIVE);
        this.includeDirs = includeDirs;
    }

    public boolean accept(File f) {
        // A directory whose name matches passes even when includeDirs is false.
        return (includeDirs && f.isDirectory()) || pattern.matcher(f.getName()).matches();
    }
}
