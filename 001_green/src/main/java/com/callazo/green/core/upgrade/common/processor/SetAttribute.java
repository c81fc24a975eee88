/*
 * Sets one node attribute, named by the element's name attribute, to a value computed by a
 * ValuatorList built from the same element. The optional path attribute redirects the write to
 * another node, but the value is still computed from the node execute was called with. Reference
 * names and momentary node values use their own setters, and a rejected value aborts the upgrade.
 */
package com.callazo.green.core.upgrade.common.processor;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.ProcessorFactory;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.ValuatorList;

import org.jdom.Element;

/**
 * Processor which sets an attribute to a value specifiable via the upgrade XML file.
 */
public class SetAttribute implements Processor
{
    private NodeAttribute attr;
    private String path;
    private ValuatorList valuators;

    public SetAttribute( Element sourceElem )
    {
        // An unknown attribute name fails when the element is read, before any node is processed.
        attr = NodeAttribute.lookup(sourceElem.getAttributeValue("name"));
        if ( attr == null )
            throw new UpgradeFailedException("Invalid attribute " + sourceElem.getAttributeValue("name") + " specified in upgrade XML.");

        path = sourceElem.getAttributeValue("path");
        valuators = ProcessorFactory.createValuatorList( sourceElem );
    }

    public void execute( CoreNode node )
    {
        CoreNode useNode = node;
        if ( path != null )
        {
            try
            {
                useNode = node.evalToNode(path);
            }
            catch (CoreExpressionException e)
            {
                throw new UpgradeFailedException("Failed to evalute path \"" + path + "\"", e);
            }
        }

        //TODO: probably want to support ValuatorList that depend on the path rather than the original node
        String attrValue = valuators.getValue(node);
        try
        {
            // The reference name goes through setReferenceName, and a momentary node's value goes
            // through setValueString; every other case uses the generic setAttribute.
            if ( attr == CoreNode.REFERENCE_NAME )
                useNode.setReferenceName(attrValue);
            else
                if ( useNode.getIsMomentary() && attr == CoreNode.VALUE)
                    useNode.setValueString(attrValue, 2);
                else
                    useNode.setAttribute(attr, attrValue);
        }
        catch (CJDataValueException e)
        {
            // The message names both the attribute and the rejected value.
            throw new UpgradeFailedException("Failed to set attribute " + attr + " to \"" + attrValue + "\"", e);
        }
    }
}
