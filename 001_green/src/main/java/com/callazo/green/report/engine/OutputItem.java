package com.callazo.green.report.engine;

import com.callazo.green.core.data.CoreNode;

import org.xml.sax.SAXException;

/**
 * Implementations write the item's data for one target at a location within the given context.
 */
public interface OutputItem {
    /**
     * Output this item's data to the output stream
     * @param context the request context
     * @param location the location
     * @param targetObject the target object
     * @throws SAXException on error
     */
    void output(Context context, CoreNode location, Object targetObject) throws SAXException;
}
