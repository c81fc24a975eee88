/*
 * Lists the files in one directory of a jar and loads classes from those entry paths. getClassList
 * opens the named jar as a zip stream and gathers the names of non-directory entries whose parent
 * directory exactly matches the given path. getClass then turns one such name into a class name
 * and loads it. Each getClassList call appends to the same list, so later calls also return
 * entries found earlier.
 */
package com.callazo.green.core.process;

import com.callazo.green.common.CJTrace;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A class for trying to grab classes from a jar file
 * Used for help files
 */

public final class JarFileInfo {
    private static final CJTrace trace = new CJTrace(JarFileInfo.class);
    
    private List classNameList = new Vector();
    private String jarFileName;
    
    // CONSTRUCTOR
    public JarFileInfo(String inputFileName) {
        jarFileName = inputFileName;
    }

    public Class getClass(String path) {
        try {
            // A path with no dot gives -1 here, and that substring call throws an exception that
            // is not caught.
            int pos = path.lastIndexOf(".");
            // The extension is dropped and slashes become dots, so "help/Foo.class" loads
            // "help.Foo".
            String className = path.substring(0, pos).replace('/','.');
            Class myClass = Class.forName(className);
            return myClass;
        } catch (ClassNotFoundException e) {
            if(trace.general) trace.error("" + e);
            return null;
        }
    }
    
    public List getClassList(String helpPath) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(jarFileName);
            BufferedInputStream bis = new BufferedInputStream(fis);
            ZipInputStream zis = new ZipInputStream(bis);
            ZipEntry ze = null;
            while ((ze = zis.getNextEntry()) != null) {
                if (ze.isDirectory()) { continue; }
                // Entries at the jar root have no slash (-1) and are skipped, as are names that
                // start with a slash.
                int lastSlash = ze.getName().lastIndexOf("/");
                if (lastSlash > 0) {
                    String path = ze.getName().substring(0,lastSlash);
                    // This is an exact match, so with helpPath "a/b", "a/b/C.class" is kept but
                    // "a/b/x/D.class" is not.
                    if (path.equals(helpPath)) {
                        classNameList.add(ze.getName());
                    }
                }
            }
        } catch (NullPointerException e) {
            if(trace.general) trace.error("" + e);
            return null;
        } catch (FileNotFoundException e) {
            if(trace.general) trace.error("" + e);
            return null;
        } catch (IOException e) {
            if(trace.general) trace.error("" + e);
            return null;
        }
        return classNameList;
    }

    
}
