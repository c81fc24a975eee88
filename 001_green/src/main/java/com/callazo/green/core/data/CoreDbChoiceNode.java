/*
 * Reads an integer choice from the value of the TARGET node, or from this node's own value when no
 * target is found.
 */
package com.callazo.green.core.data;

public class CoreDbChoiceNode extends WeakNode
{
    public CoreDbChoiceNode( CoreDataSession session, DbNodeData data )
    {
        super (session, data );
    }

    public int getChoiceValue()
    {
        String choice = null;
        try
        {
            final CoreNode target = getCoreNodeAttribute(TARGET);
            choice = target.getValueString();
        } catch (CoreNotFoundException e)
        {
            choice = getValueString();
        }

        // A missing value yields -1; a non-numeric string makes Integer.parseInt throw
        // NumberFormatException.
        if (choice == null)
            return -1;

        return Integer.parseInt(choice);
    }
}
