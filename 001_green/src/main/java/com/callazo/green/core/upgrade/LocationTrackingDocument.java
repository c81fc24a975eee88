package com.callazo.green.core.upgrade;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;

/**
 * A Document that keeps a location string for each of its elements, and the
 * file it was read from, so that errors can be reported with their position.
 */
class LocationTrackingDocument extends Document {
    /**
     * Keyed by element identity, so a location is found only for the exact Element instance that
     * was stored.
     */
    private Map locMap = new HashMap();
    private File sourceFile;

    public LocationTrackingDocument(Element element) {
        super(element);
    }

    public LocationTrackingDocument(Element element, DocType docType) {
        super(element, docType);
    }

    public void putElementLocation(Element el, String loc) {
        locMap.put(el, loc);
    }

    public void setSourceFile(File file) {
        sourceFile = file;
    }

    /**
     * Returns null for an element that was never given a location.
     */
    public String getElementLocation(Element el) {
        // we return the annotated location
        return (String)locMap.get(el);
    }

    // return the file we collected the contents from
    public File getSourceFile() {
        return sourceFile;
    }
}
