/*
 * Helpers over the JDOM tree model. They find children by attribute, read attributes as numbers or
 * booleans with defaults, add elements, and parse a stream into a root element. Lookups return the
 * first matching child or null, and the numeric readers fall back to the default only when the
 * attribute is missing.
 */
package com.callazo.green.common.foundation;

import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;

public class JDomUtility
{
    /**
     * Scans the children with the given tag in document order and returns the first whose
     * attribute equals attributeValue; the loop ends as soon as childElement stays non-null. A
     * child that lacks the attribute gives null from getAttributeValue and so never matches.
     */
    public static Element getChild(Element parent, String tag, String attribute, String attributeValue)
	{
        Element childElement = null;
        Iterator iterator = parent.getChildren(tag).iterator();
        while(iterator.hasNext() && childElement == null)
		{
            childElement = (Element)iterator.next();
            String actualValue = childElement.getAttributeValue(attribute);
            if (!attributeValue.equals(actualValue))  {
                childElement = null;
            }
        }
        return childElement;
    }
    
    /**
     * Same search as the tagged version, but over children of every name.
     */
    public static Element getChild(Element parent, String attribute, String attributeValue)
	{
        Element childElement = null;
        Iterator iterator = parent.getChildren().iterator();
        while (iterator.hasNext() && childElement == null)
		{
            childElement = (Element)iterator.next();
            String actualValue = childElement.getAttributeValue(attribute);
            if (!attributeValue.equals(actualValue))  {
                childElement = null;
            }
        }
        return childElement;
    }
    
    /**
     * Only a missing attribute yields dflt; a value that is present but not numeric, such as
     * "abc", makes Integer.parseInt throw NumberFormatException.
     */
    public static int getAttributeAsInt(Element element, String name, int dflt)
	{
        String value = element.getAttributeValue(name);
        if (value == null)  {
            return dflt;
        }
        else {
            return Integer.parseInt(value);
        }        
    }
    
    /**
     * As with getAttributeAsInt, a malformed value throws NumberFormatException instead of
     * returning dflt.
     */
    public static float getAttributeAsFloat(Element element, String name, float dflt)
	{
        String value = element.getAttributeValue(name);
        if (value == null)  {
            return dflt;
        }
        else {
            return Float.parseFloat(value);
        }
    }
    
    /**
     * As with getAttributeAsInt, a malformed value throws NumberFormatException instead of
     * returning dflt.
     */
    public static long getAttributeAsLong(Element element, String name, long dflt)
	{
        String value = element.getAttributeValue(name);
        if (value == null)  {
            return dflt;
        }
        else {
            return Long.parseLong(value);
        }
    }
    
    public static void setAttributeAsBoolean(Element element, String attribute, boolean value)
	{
        if(value)  {
            element.setAttribute(attribute, "true");
        }
        else {
            element.setAttribute(attribute, "false");
        }
    }
    
    /**
     * The comparison is case-sensitive, so "TRUE" or "yes" reads as false, not as dflt.
     */
    public static boolean getAttributeAsBoolean(Element element, String name, boolean dflt)
	{
        Attribute attribute = element.getAttribute(name);
        if (attribute == null)  {
            return dflt;
        }
        else {
            return "true".equals(attribute.getValue());
        }        
    }
    
	/**
	 * Returns an existing child that has this tag and attribute value, so two calls with the same
	 * value add only one element. Otherwise it creates a new child, sets the attribute and appends
	 * it.
	 */
	public static Element addUniqueElement(Element parent, String tag, String attributeName, String uniqueAttributeValue)
	{
		List children = parent.getChildren();
		if (children != null && !children.isEmpty())
		{
			Iterator iterator = children.iterator();
			while(iterator.hasNext())
			{
				Element child = (Element)iterator.next();
				if (child.getName().equals(tag))
				{
					String attributeValue = child.getAttributeValue(attributeName);
					if (attributeValue != null && attributeValue.equals(uniqueAttributeValue))  {
						return child;
					}
				}
			}
		}
		Element element = new Element(tag);
		element.setAttribute(attributeName, uniqueAttributeValue);
		parent.addContent(element);
		return element;
	}
	
	/**
	 * Unlike addUniqueElement, this always appends, so repeated calls produce duplicate elements.
	 */
	public static Element addElement(Element parent, String tag, String attributeName, String attributeValue)
	{
		Element element = new Element(tag);
		element.setAttribute(attributeName, attributeValue);
		parent.addContent(element);
		return element;
	}
	
	/** Reads an XML document from the stream and returns its root element,
	 * or null if the stream is null or cannot be parsed.
	 */
	public static Element readXMLEntry(InputStream inputStream)
	{
		try
		{
			if (inputStream == null)
				return null;
			SAXBuilder builder = new SAXBuilder();
			// Do not resolve external entities or DTDs
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document document = builder.build(inputStream);
			return document.getRootElement();
		}catch (Exception e){
			e.printStackTrace();
		}
		return null;
	}
	
	public static boolean hasChild(Element element, String name)
	{
		List children = element.getChildren(name);
		return (children != null && !children.isEmpty());
	}
	
	/**
	 * Returns the last child with that name in document order, or null when there is none.
	 */
	public static Element getLastChild(Element element, String name)
	{
		List children = element.getChildren(name);
		if (children != null && !children.isEmpty())  {
			return (Element)children.get(children.size()-1);
		}
		else  {
			return null;
		}
	}

	/**
	 * Matches the name only within the given namespace.
	 */
	public static boolean hasChild(Element element, String name, Namespace ns)
	{
		List children = element.getChildren(name, ns);
		return (children != null && !children.isEmpty());
	}
	
}
