/*
 * Holds the names of the XML structure and table-of-contents files, along with element and
 * attribute names, shared across the library package. Some attribute constants share a value, such
 * as "name" and "type".
 */
package com.callazo.green.core.proxy.library;

public class LibraryConstants {
    public static final String STRUCTURE_NAME = "_structure.xml";
    public static final String TOC_NAME = "table_of_contents.xml";
    public static final String ELEM_MANIFEST = "manifest";
    public static final String ELEM_ENTRY = "entry";
    public static final String ELEM_COMPONENT = "component";
    public static final String ATTR_NAME = "name";
    public static final String ATTR_TOC_TYPE = "type";
    public static final String ATTR_NOTATION = "notation";
    public static final String ATTR_NODETYPE = "nodetype";
    public static final String ATTR_DISPNAME = "dispname";
    public static final String ATTR_COMP_NAME = "name";
    public static final String ATTR_COMP_TYPE = "type";
    public static final String ATTR_VERSION = "version";
    public static final String ATTR_PRODUCT = "product";
    public static final String ATTR_FRAGMENT_PID = "pid";
    public static final String ELEM_FRAGMENT = "fragment";

    /**
     * Same value as the phantom system-directory name that ComponentType builds its zip entry
     * prefixes from.
     */
    public static final String PHANTOM_SYSDIR = "_SYSTEM";

    public static final int MIN_SUPPORTED_VERSION = 6;
}
