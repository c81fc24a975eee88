/*
 * Reads an object's size, picName and picNo attributes from a JDOM element, storing size 7 less
 * than the attribute.
 */
package com.callazo.green.xeikon;

import org.jdom.Element;

public class ObjectDef
{
	public String name;
	public int    size;
	public int    number;

	public ObjectDef(Element el)
	{
		size     = Integer.parseInt(el.getAttributeValue("size")) - 7;
		name     = el.getAttributeValue("picName");
		number   = Integer.parseInt(el.getAttributeValue("picNo"));
	}
}
