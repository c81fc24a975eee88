/*
 * Reports the element's trimmed text in red through the upgrade context's reporter, prefixed with
 * a label for the node it concerns. The optional effective-location attribute is evaluated from
 * the current node to choose that node. If the evaluation fails, the upgrade is aborted instead of
 * the message being reported.
 */
package com.callazo.green.core.upgrade.common.processor;

import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.awt.Color;

import org.jdom.Element;

/**
 * Processor to report a problem during an upgrade.
 */
public class ReportError implements Processor
{
    String message;
    String effectiveLocation;

    public ReportError(Element sourceElem)
    {
        message = sourceElem.getTextTrim();
        effectiveLocation = sourceElem.getAttributeValue("effective-location");
    }

    public void execute( CoreNode node )
    {
        CoreNode useNode = node;
        try
        {
            if ( effectiveLocation != null )
                useNode = node.evalToNode(effectiveLocation);  //use the effectiveLocation node
        }
        catch (CoreExpressionException e)
        {
            throw new UpgradeFailedException("Error evaluating node path.  Reason: " + e.getMessage(), e);
        }

        //prepare the location
        String displayName = useNode.getDisplayName();
        // The label is "display name (full path)" when a display name exists, otherwise just the
        // full path. For example, display name Pump at /a/b gives "Pump (/a/b) : message".
        String locationLabel;
        if ( displayName != null )
            locationLabel = useNode.getDisplayName() + " (" + useNode.getFullPath() + ")";
        else
            locationLabel = useNode.getFullPath();

        //report it
        UpgradeUtility.getUpgradeContext().getReporter().reportMessage(locationLabel + " : " + message, Color.red);
    }

}
