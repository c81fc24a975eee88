package com.callazo.green.common;

import java.io.File;

/**
 * Finds build and test folders from system properties or the current directory, returning null
 * when an expected folder does not exist.
 */
public class DirectoryLocator {

    public static final String WORKING_DIRECTORY_PROPERTY = "gradle-working-directory";
    public static final String ROOT_DIRECTORY_PROPERTY = "gradle-root-directory";

    //Returns the test-resources directory for the named module. Returns null if the module does
    // not contain an existing test-resources directory
    public static File getTestDirectory(String name) {
        File dir = getModuleDirectory(name);
        if (dir == null) {
            return null;
        }
        // Resolves to modules/<name>/src/test-functional/test-resources under the root.
        dir = new File(dir, "src" + File.separator + "test-functional" + File.separator + "test-resources");
        if (!dir.exists()) {
            return null;
        }
        return dir;
    }

    /**
     * Returns a directory for the module, based on the root directory.
     * If the root directory contains a directory "modules/name", it is returned. Otherwise null.
     *
     * @param name the name of the module directory
     * @return a file for the module, or null if not found.
     */
    public static File getModuleDirectory(String name){
        File dir = getRootDirectory();
        if (dir == null) {
            return null;
        }
        dir = new File(dir, "modules" + File.separator + name);
        if (!dir.exists()) {
            return null;
        }
        return dir;
    }

    public static String getWorkingName() {
        String name = System.getProperty("user.dir");

        // The working directory property, if set, overrides the current directory.
        String workingProperty = System.getProperty(WORKING_DIRECTORY_PROPERTY, null);
        if (workingProperty != null) {
            // Only the last path element of the property is kept.
            name = new File(workingProperty).getName();
        }
        // If no separator is found, lastIndexOf returns -1 and the whole name is kept.
        int location = name.lastIndexOf(File.separator);
        return name.substring(location + 1, name.length());
    }

    /**
     * Returns the build output directory for the specified target module, for the current working directory.
     * @param moduleName the target module name (e.g. "bacnet").
     * @return the build directory
     */
    public static File getBuildDirectory(String moduleName) {
        // With no root directory, the parent is null and this resolves relative to the current
        // directory.
        File buildDir = new File(getRootDirectory(), "working/build");

        // Example: root /r, working name "app" and module "bacnet" give
        // /r/working/build/app/bacnet.
        return new File(buildDir, getWorkingName() + File.separator + moduleName);
    }

    public static File getBuildTmpDirectory(String moduleName) {
        return new File(getBuildDirectory(moduleName), "tmp");
    }

    public static File getRootDirectory(){
        String rootPath = System.getProperty(ROOT_DIRECTORY_PROPERTY, null);
        if (rootPath != null) {
            return new File(rootPath);
        }

        // Without the system property, the root directory is taken to be
        // two levels above the current directory.
        File dir = new File(System.getProperty(ROOT_DIRECTORY_PROPERTY, System.getProperty("user.dir")));
        int parentFolderLevels = 2;
        for (int i = 0; i < parentFolderLevels; i++) {
            // getParentFile returns null above the filesystem root, and the loop stops so the
            // method can return null.
            if (dir == null) {
                break;
            }
            dir = dir.getParentFile();
        }
        return dir;
    }
}
