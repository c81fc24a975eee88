/*
 * Replaces a node's display-name default with a display-name key. The constructor loads
 * default-to-key mappings from the upgrade element's text in Java properties format. execute first
 * looks up the node's DISPLAY_NAME_DEFAULT in those mappings. If it is not there, it treats the
 * default as an expression naming another node and copies that node's key. The default attribute
 * is then cleared.
 */
package com.callazo.green.core.upgrade.sr7.processor;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreExpressionException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Processor;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.io.IOException;
import java.io.StringBufferInputStream;
import java.util.Properties;

import org.jdom.Element;

public class FixDisplayNameDefault implements Processor
{
    /**
     * Filled once by the constructor and only read afterwards, so one instance serves every node
     * in the upgrade step.
     */
    private Properties properties = new Properties();

    public FixDisplayNameDefault(Element sourceElem)
    {
        String mappingsText = sourceElem.getText();
        StringBufferInputStream sbis = new StringBufferInputStream(mappingsText);

        try
        {
            properties.load(sbis);
        }
        catch (IOException e)
        {
            throw new UpgradeFailedException("Exception reading default-to-key-mappings from XML file.  Reason: " + e.getMessage());
        }
    }

    public void execute(CoreNode node)
    {
        String displayNameDefault = node.getAttribute(CoreNode.DISPLAY_NAME_DEFAULT);
        try
        {
            // It is expected that the properties object will contain a mapping of display-name_default
            // to the display-name-key for some nodes.
            if (properties.containsKey(displayNameDefault))
            {
                node.setAttribute(CoreNode.DISPLAY_NAME_KEY, (String) properties.get(displayNameDefault) );
            }
            else
            {
                // Without a mapping, the default is evaluated relative to this node, and the
                // resulting node's DISPLAY_NAME_KEY is copied as it is.
                String displayNameKey =
                    node.evalToNode(displayNameDefault).getAttribute(CoreNode.DISPLAY_NAME_KEY);
                node.setAttribute(CoreNode.DISPLAY_NAME_KEY, displayNameKey);

            }
            // Clearing comes last, so a failed evaluation or set throws before the default is
            // removed and the node keeps its original default.
            node.clearAttribute(CoreNode.DISPLAY_NAME_DEFAULT);
        }
        catch (CoreExpressionException e)
        {
            throw new UpgradeFailedException("Exception getting display-name-key for dispay-name_default " +
                                                displayNameDefault +
                                                " on node " + node + " : " + e.getMessage());
        }
        catch (CJDataValueException e)
        {
            throw new UpgradeFailedException("Exception setting display-name-key attribute for node " + node + " : " + e.getMessage());
        }
    }
}
