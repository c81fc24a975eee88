/*
 * Describes one view structure change; each new event starts with tickle, the enum's only type.
 */
package com.callazo.green.core.pagebuilders;

public class ViewStructureChangeEvent
{
	enum Type {tickle}
	
	private Type type = Type.tickle;

	public void setType(Type type)
	{
		this.type = type;
	}

	public Type getType()
	{
		return type;
	}
}
