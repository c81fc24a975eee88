/*
 * Adds nothing to its parent object node; construction passes straight through.
 */
package com.callazo.green.core.data;

public class CoreBACnetObjectNode extends CoreObjectNode
{
	public CoreBACnetObjectNode(CoreDataSession session, DbNodeData data)
	{
		super(session, data);
	}
}
