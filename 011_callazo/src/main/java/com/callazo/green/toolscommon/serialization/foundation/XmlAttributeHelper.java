/*
 * Reads and writes attributes of JDOM elements as strings, ints, doubles and booleans. A getter
 * returns the caller's default when the element or name is null, and a setter then does nothing.
 * Ints, doubles and booleans are stored as their toString text, which the matching getter parses
 * back.
 */
package com.callazo.green.toolscommon.serialization.foundation;

import org.jdom.Attribute;
import org.jdom.Element;

public class XmlAttributeHelper
{

	public String getAttributeValue(Element element, String name)
	{
		// Missing attributes read as the empty string.
		return getAttributeValue(element, name, "");
	}

	public String getAttributeValue(Element element, String name, String deflt)
	{
		String result = deflt;

		if (element!= null && name != null)
		{
			// An attribute that is present with an empty value returns "" rather than deflt.
			result = element.getAttributeValue(name);
			if (result == null)
			{
				result = deflt;
			}
		}
		return result;
	}

	public int getAttributeValue(Element element, String name, int deflt)
	{
		int result = deflt;

		try
		{
			if (element != null && name != null)
			{
				String strValue = element.getAttributeValue(name);
				// Empty text is treated as absent, and text such as "2.0" makes parseInt throw, so
				// the default is returned.
				if (strValue != null && strValue.length()> 0)
				{
					result = Integer.parseInt(strValue);
				}
			}
		}
		catch (NumberFormatException e)
		{
			// Not a number; keep the default.
		}

		return result;
	}

	public double getAttributeValue(Element element, String name, double deflt)
	{
		double result = deflt;

		try
		{
			if (element != null && name != null)
			{
				String strValue = element.getAttributeValue(name);
				if (strValue != null && strValue.length()> 0)
				{
					result = Double.parseDouble(strValue);
				}
			}
		}
		catch (NumberFormatException e)
		{
			// Not a number; keep the default.
		}

		return result;
	}

	public boolean getAttributeValue(Element element, String name, boolean deflt)
	{
		boolean result = deflt;

		if (element != null && name != null)
		{
			String strValue = element.getAttributeValue(name);
			if (strValue != null && strValue.length()> 0)
			{
				// parseBoolean yields true only for "true" in any case, so other non-empty text
				// such as "yes" gives false, not deflt.
				result = Boolean.parseBoolean(strValue);
			}
		}

		return result;
	}

	public void setAttributeValue(Element element, String name, String value)
	{
		if (element != null && name != null)
		{
			Attribute attribute = element.getAttribute(name);
			if (attribute != null)
			{
				// Remove.
				element.removeAttribute(name);
			}
			// Because any old attribute was already removed, a null or empty value leaves the
			// element without this attribute.
			if (value != null && value.length() > 0)
			{
				element.setAttribute(name, value);
			}
		}
	}

	public void setAttributeValue(Element element, String name, int value)
	{
		if (element != null && name != null)
		{
			element.setAttribute(name, Integer.toString(value));
		}
	}

	public void setAttributeValue(Element element, String name, boolean value)
	{
		if (element != null && name != null)
		{
			element.setAttribute(name, Boolean.toString(value));
		}
	}

	public void setAttributeValue(Element element, String name, double value)
	{
		if (element != null && name != null)
		{
			// Double.toString writes 2.0 as "2.0", which the int getter cannot parse.
			element.setAttribute(name, Double.toString(value));
		}
	}
}
