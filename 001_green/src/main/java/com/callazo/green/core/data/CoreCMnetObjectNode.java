/*
 * CMnet object node that just passes session and stored data to CoreObjectNode.
 */
package com.callazo.green.core.data;

public class CoreCMnetObjectNode extends CoreObjectNode
{

    public CoreCMnetObjectNode(CoreDataSession session, DbNodeData data)
    {
        super(session, data);
    }

}
