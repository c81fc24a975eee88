/*
 * Declares the file operations (delete, copy, entry extraction, quiet close, stream opening) that
 * WrapperManager holds behind a settable reference.
 */
package com.callazo.green.update.wrapper;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public interface FileHelperWrapper {

    void delete(File file) throws IOException;

    void deleteDirectory(File dir);

    void fileCopy(File sourceFile, File destFile, boolean preserveExecutableFlag, boolean preserveLastModified) throws IOException;

    /**
     * Reports its outcome as a boolean and declares no IOException, unlike delete and fileCopy.
     */
    boolean extractEntryToFile(String path, InputStream entryStream, File dst, boolean preserveLastModified);

    void closeQuiet(Closeable closeable);

    InputStream getStreamFromFile(File jarFile) throws IOException;
	    
}
