/*
 * Sets the element's text-decoration attribute to "underline" when the CSS value contains
 * "underline", and to "none" otherwise.
 */
package com.callazo.green.common.pageconversions.graphics.process.styles;

import org.jdom.Element;

class TextDecorationHandler implements CSSPropertyHandler
{
	public void handle(Element cjvStyle, String propertyValue)
	{
		String cjvTextDecorationValue = propertyValue.indexOf("underline") != -1 ? "underline" : "none";
		cjvStyle.setAttribute("text-decoration", cjvTextDecorationValue);
	}
}
