/*
 * Supplies one computed value for a VALUE rule whose class attribute names the implementation, in
 * place of evaluating its expression.
 */
package com.callazo.green.core.tools;

import com.callazo.green.core.data.CoreNode;

import org.jdom.Element;

public interface XmlDataExtractorValuePlugin
{
    /**
     * Receives the VALUE rule element itself; a null result yields an empty element, or an empty
     * attribute in attribute mode.
     */
    String getValue(CoreNode node, Element sym, boolean isFromField);
}
