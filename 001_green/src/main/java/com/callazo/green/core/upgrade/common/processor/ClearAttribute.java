/*
 * Clears one node attribute, named by the element's trimmed text, which the constructor resolves
 * once. For an extensible attribute, the constructor also collects its extensions, and execute
 * then clears each of those instead of the attribute itself. The value of a momentary node is the
 * one case handled apart.
 */
package com.callazo.green.core.upgrade.common.processor;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * Processor which clears an attribute by setting its value to null.
 */
public class ClearAttribute implements Processor
{
    private NodeAttribute attr;
    private List extendedAttrs;

    public ClearAttribute( Element sourceElem )
    {
        attr = NodeAttribute.lookup( sourceElem.getTextTrim() );
        if ( attr == null )
            throw new UpgradeFailedException( "Invalid attribute " + sourceElem.getTextTrim() + " specified in upgrade XML." );
        // extendedAttrs stays null for a non-extensible attribute, and execute relies on that null
        // to decide to clear attr alone.
        if ( attr.isExtensible() )
            extendedAttrs = NodeAttribute.findAllExtensions( attr );
    }

    public void execute( CoreNode node )
    {
        // A momentary node's value is cleared by passing null to setValueString, not through
        // clearAttribute.
        if( node.getIsMomentary() && attr == CoreNode.VALUE )
        {
            node.setValueString(null, 2);
        }
        else
        {
            if ( extendedAttrs != null )
            {
                for ( Iterator it = extendedAttrs.iterator(); it.hasNext(); )
                {
                    NodeAttribute a = (NodeAttribute) it.next();
                    node.clearAttribute(a);
                }
            }
            else
            {
                node.clearAttribute(attr);
            }
        }
    }
}
