/*
 * Holds a microblock property's space, type, path, default value and display text in public fields
 * that callers fill directly.
 */
package com.callazo.green.gcp;

/**
 * A simple implementation of <code>PropertyDescriptor</code>.
 * @see PropertyDescriptor
 */
public class PropertyDescriptorImpl implements PropertyDescriptor
{
	/**
	 * Both start at -1, which matches no constant, so an unset space or type reads back as "???".
	 */
	public int space = -1;
	public int type = -1;
	public String path, value, text;

	public int getSpace() { return space; }
	public String getSpaceAsString() { return (space==PARAMETER)?"PARAMETER":(space==STATUS)?"STATUS":"???"; }
	public int getType() { return type; }
	public String getTypeAsString() { return (type==REAL)?"REAL":(type==BOOL)?"BOOL":(type==UNSIGNED32)?"UNSIGNED32":"???"; }
	public String getPath() { return path; }
	public String getValue() { return value; }
	public String getText() { return text; }
}
