/*
 * Sends the element's trimmed text to the upgrade context's reporter, optionally in a colour.
 */
package com.callazo.green.core.upgrade.common.processor;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeUtility;

import java.awt.Color;

import org.jdom.Element;

/**
 * Processor to report a message during an upgrade.
 */
public class ReportMessage implements Processor
{
    String message;
    Color color;

    public ReportMessage(Element sourceElem)
    {
        message = sourceElem.getTextTrim();

        // Only "red" or "blue", in any letter case, set a colour; a missing or other value leaves
        // color null.
        color = null;
        String colorVal = sourceElem.getAttributeValue("color");
        if ( colorVal != null )
        {
            if ( colorVal.equalsIgnoreCase("red") )
                color = Color.RED;
            else if ( colorVal.equalsIgnoreCase("blue") )
                color = Color.BLUE;
        }
    }

    public void execute( CoreNode node )
    {
        // With no colour chosen, the single-argument reportMessage is used, so no colour is passed
        // at all.
        if ( color != null )
            UpgradeUtility.getUpgradeContext().getReporter().reportMessage(message, color);
        else
            UpgradeUtility.getUpgradeContext().getReporter().reportMessage(message);
    }

}
