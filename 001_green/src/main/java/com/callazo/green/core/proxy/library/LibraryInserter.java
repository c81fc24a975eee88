/*
 * Contract for writing a library: its type and version, adding XSL files and components from files
 * on disk, and a stream into which the caller writes structure data.
 */
package com.callazo.green.core.proxy.library;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

public interface LibraryInserter {
    public int getVersion();

    public Library.Type getType();

    public void insertXsl(File xslFile) throws LibraryCreationException;

    public void insertComponent(ComponentType type, String realname, List unmodcompons) throws LibraryCreationException;

    public OutputStream getStructureOutputStream() throws LibraryCreationException;
}
