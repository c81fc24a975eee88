package com.callazo.green.common;

import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Parent;

/**
 * Helper methods for dealing with JDOM objects.
 */
public class JDomHelper
{
	/**
	 * Retrieves the first child matching any of the given element names.
	 * @param parent Parent element containing the requested child
	 * @param childTypes list of element name(s) to search for.
	 * @return first Element found matching one or more childTypes, otherwise null
	 */
	public static Element getChild(Element parent, String[] childTypes)
	{
		// Names are tried in array order, so the first name listed wins, not the first child in
		// document order.
		for (int i = 0; i < childTypes.length; i++)
		{
			String childType = childTypes[i];
			Element child = parent.getChild(childType);
			if (child != null)
				return child;
		}
		return null;
	}

	/**
	 *
	 * @param parent Parent element containing the requested child
	 * @param attrName Attribute name to search for
	 * @param attrValue Attribute value to search for
	 * @return first Element found matching the attrName/attrValue pair. Null if none.
	 */
	public static Element getChildByAttribute(Element parent, String attrName, String attrValue)
	{
		Iterator it = parent.getChildren().iterator();

		while (it.hasNext())
		{
			Element child = (Element)it.next();

			// Comparing from attrValue means a child without the attribute is skipped quietly; a
			// null attrValue throws.
			if (attrValue.equals(child.getAttributeValue(attrName)))
				return child;
		}
		return null;
	}

	/**
	 * Near equivalent to parent.getChild(childType) except will throw an exception if the child does not exist.
	 * @param parent Parent element containing the requested child
	 * @param childType Child element name you are expecting.
	 * @return The child element in question
	 * @throws CJRuntimeException Thrown if the child does not exist.
	 */
	public static Element getExpectedChild(Element parent, String childType) throws CJRuntimeException
	{
		Element child = parent.getChild(childType);
		if (child==null)
			throw new CJRuntimeException("Required element "+childType.toUpperCase()+" is missing");
		return child;
	}

	/**
	 * Returns the trimmed text value of a child element.
	 * @param parent Parent element containing the requested child
	 * @param childType Child element name to search for
	 * @return a String containing the child element's trimmed text
	 * @throws CJRuntimeException Thrown if the child does not exist.
	 */
	public static String getExpectedChildTextTrim(Element parent, String childType) throws CJRuntimeException
	{
		return getExpectedChild(parent,childType).getTextTrim();
	}


	/**
	 * Adds a new child element to a parent Element. Calls on parent.addContent(new Element())
	 * @param parent Desired parent
	 * @param childType Desired child element type
	 * @return The newly created Element
	 */
	public static Element addChild(Element parent, String childType)
	{
		Element child = new Element(childType);
		parent.addContent(child);
		return child;
	}

	/**
	 * Adds a new child element to a parent Element with the desired text value.
	 * @param parent Desired parent
	 * @param childType Desired child element type
	 * @param text Text value for this new element
	 * @return The newly created Element
	 */
	public static Element addChildWithText(Element parent, String childType, String text)
	{
		return addChild(parent, childType).setText(text);
	}

	/**
	 * Returns the parent of the given element. Will return null if given a direct child of the jdom document.
	 * @param child Desired Child element
	 * @return Parent element. Null if not available or return value would be the document.
	 */
	public static Element getParentElement(Element child)
	{
		Parent parent = child.getParent();
		// The document root has a Document as its parent, not an element, so null is returned for
		// it.
		return (parent != null && !(parent instanceof Document)) ? (Element)parent : null;		
	}


	/**
	 * Replaces a child element with a new one, possibly with the desired text value.
	 * @param parent Desired parent
	 * @param childType Desired child element type
	 * @param text Text value for this new element, null for no text
	 * @return The newly created Element
	 */
	public static Element replaceChildWithText(Element parent, String childType, String text)
	{
		// Removes only the first child with this name. The new child goes at the end, so its
		// position among siblings can change.
		parent.removeChild(childType);
		return addChild(parent, childType).setText(text);
	}

}
