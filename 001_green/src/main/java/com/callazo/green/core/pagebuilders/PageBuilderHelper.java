/*
 * Shared check for property page builders: reads a block's property_pages child and tells whether
 * the flag named by the page type is set.
 */
package com.callazo.green.core.pagebuilders;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreNotFoundException;
import com.callazo.green.core.xml.CoreXmlParsingException;

/**
 * This class provides methods that are used by multiple property page builders
 */
public class PageBuilderHelper {

    /**
     * Flag names under property_pages, one per page size; the lvl5 property builder passes this
     * one.
     */
    public final static String PROPERTY_PAGE_CONTRIB_LVL5 = "large";
    public final static String PROPERTY_PAGE_CONTRIB_WAP = "small";
    public final static String PROPERTY_PAGE_CONTRIB_OTHER = "medium";
    public final static String PROPERTY_PAGE_CONTRIB_BLK = "property_pages";

    public static boolean contributeToPropertyPage(CoreNode gcpBlock, String pageType) throws CoreNotFoundException, CoreXmlParsingException
    {
        CoreNode propNode = gcpBlock.getChild(PROPERTY_PAGE_CONTRIB_BLK);
        // Boolean.valueOf gives true only for "true" in any case, so any other value, including
        // null, leaves the block out.
        if (Boolean.valueOf(propNode.getChild(pageType).getValueString())) {
            return true;
        } else {
            return false;
        }
    }
}
