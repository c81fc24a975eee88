package com.callazo.green.common;

import java.io.File;

import org.apache.commons.io.FilenameUtils;

public class FileNameUtils {

    @Deprecated
    public static String getFileNameMinusExtension(String fileName) {
      return FilenameUtils.removeExtension(fileName);
    }

    @Deprecated
    public static String getFileNameMinusPath(String fileName) {
        return FilenameUtils.getName(fileName);
    }

    /**
     * Splits on the platform separator only. A path whose last separator is at index 0, or that
     * has none, gives just the separator as a one-character string.
     */
    public static String getPathNameMinusFile(String fullPath) {
        int indexOfSlash = fullPath.lastIndexOf(File.separatorChar);
        if(indexOfSlash > 0) {
            return fullPath.substring(0, indexOfSlash);
        }
        return new String(new char[]{File.separatorChar});
    }

    /**
     * Extension from fileNameOrPath is everything after the last dot
     *
     * @param fileName
     * 		the file name in which the extension is calculated
     * @return the extension of the fileName or the full fileName if no extension
     */
    public static String getFileNameExtension(String fileName) {
        String result = fileName;
        int indexOfDot = fileName.lastIndexOf('.');
        if (indexOfDot > 0) {
            result = fileName.substring(indexOfDot, fileName.length());
        }
        return result;
    }

    /**
     * Ensures file has correct extension and case
     *
     * @param file
     * 		the file to be modified
     * @param requiredExtension
     * 		the required extension, which replaces the current extension of the file
     * @param forceToLowerCase
     * 		forces the file name (without the extension) to lower case
     */
    public static File ensureFileHasCorrectExtensionAndCase(File file, String requiredExtension, boolean forceToLowerCase) {
        // The extension is removed before lower-casing, so only the base name changes case.
        // requiredExtension is appended as given and should include its own dot.
        String name = file.getName();
        name = getFileNameMinusExtension(name);
        if (forceToLowerCase) {
            name = name.toLowerCase();
        }
        return new File(file.getParentFile(), name + requiredExtension);
    }


    /**
     * Returns "" when there is no dot, unlike getFileNameExtension. A leading dot counts here as
     * well.
     */
    public static String getExtension(File file) {
        String name = file.getName();
        int index = name.lastIndexOf(".");
        if (index == -1) {
            return "";
        } else {
            return name.substring(index);
        }
    }

    public static String removeExtension(File file) {
        return removeExtension(file.getName());
    }

    /**
     * Only the last extension is removed, so "a.tar.gz" becomes "a.tar".
     */
    public static String removeExtension(String name) {
        int index = name.lastIndexOf(".");
        if (index == -1) {
            return name;
        } else {
            return name.substring(0, index);
        }
    }
}
