package com.callazo.green.core.proxy;

import com.callazo.green.core.proxy.library.LibraryInvalidException;

import org.jdom.Document;

/**
 * This is a base interface for all paste services that perform their paste operations in an interim location.
 * This interface provides a method to extract an interim paste item.
 */
public interface IntermediatePasteContext extends PasteContext {
    /**
     * Returns the interim paste item as a document.
     */
    public Document extractDoc() throws LibraryInvalidException;
    /**
     * Reads a proxy handle back from a document produced by extractDoc.
     */
    public void extractHandleFromDoc(Document doc) throws XMLInputException;
}
