/*
 * Contract for reading a library: its type and version, streams for named XSL files and for
 * structure data, and extraction of components, either a given list or all components with
 * reconciliation.
 */
package com.callazo.green.core.proxy.library;

import java.io.InputStream;
import java.util.List;

public interface LibraryExtractor {
    public Library.Type getType();

    public int getVersion();

    public InputStream getXsl(String name) throws LibraryInvalidException;

    public InputStream getStructure() throws LibraryInvalidException;

    public List extractAndReconcileComponents() throws LibraryExtractionException;

    public void extractComponents(List complist) throws LibraryExtractionException;
}
