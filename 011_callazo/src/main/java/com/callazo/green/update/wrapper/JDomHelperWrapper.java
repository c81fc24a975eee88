/*
 * Declares JDOM helpers that add or replace a tagged child under a parent element.
 */
package com.callazo.green.update.wrapper;

import org.jdom.Element;

public interface JDomHelperWrapper {
    Element addChild(Element parent, String tag);
	Element addChildWithText(Element parent, String tag, String text);
	Element replaceChildWithText(Element parent, String tag, String text);
}
