/*
 * Compares the element text with the running product's vendor key ignoring case, so the node is
 * ignored and every node gets the same result.
 */
package com.callazo.green.core.upgrade.common.matcher;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.main.CoreProduct;
import com.callazo.green.core.upgrade.Matcher;

import org.jdom.Element;

public class ProductVendor implements Matcher
{
    private String vendorName;

    public ProductVendor(Element sourceElem)
    {
        vendorName = sourceElem.getTextTrim();
    }

    public boolean isMatch(CoreNode node)
    {
        return vendorName.equalsIgnoreCase(CoreProduct.getVendorKey());
    }
}
