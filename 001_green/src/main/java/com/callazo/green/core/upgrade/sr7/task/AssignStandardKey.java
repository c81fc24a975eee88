/*
 * Rewrites a node's display name key during upgrade, using a lookup table read from the task's XML
 * element. The constructor parses the "mappings" child text into properties once, and execute then
 * reads that shared table for every node it handles. Nodes with no matching entry are left
 * untouched.
 */
package com.callazo.green.core.upgrade.sr7.task;

import com.callazo.green.common.CJDataValueException;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.AbstractTask;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.io.IOException;
import java.io.StringBufferInputStream;
import java.util.Properties;

import org.jdom.Element;

/**
 * Set a key for the given node's display name.
 */
public class AssignStandardKey extends AbstractTask
{
    private Properties properties = new Properties();

    public AssignStandardKey(Element sourceElem)
    {
        super(sourceElem);
        String mappingsText = sourceElem.getChildText("mappings");
        StringBufferInputStream sbis = new StringBufferInputStream(mappingsText);
        try
        {
            // The mappings are parsed as java.util.Properties text, so each line "name=key" maps a
            // node reference name or full path to the new display name key.
            properties.load(sbis);
        }
        catch (IOException e)
        {
            throw new UpgradeFailedException("Exception reading assign-standard-key mappings from XML file.  Reason: "+
                                            e.getMessage());
        }
    }

    public void execute(final CoreNode node)
    {
        String newKey = properties.getProperty(node.getReferenceName());
        // The reference name is tried first and the full path only as a fallback, so a
        // reference-name entry wins when both would match.
        if (newKey == null)
            newKey = properties.getProperty(node.getFullPath());
        if (newKey != null)
        {
            try
            {
                node.setAttribute(CoreNode.DISPLAY_NAME_KEY, newKey);
                // Once the key is set, the node's stored default display name is removed; a value
                // error from either call aborts the upgrade.
                node.clearAttribute(CoreNode.DISPLAY_NAME_DEFAULT);
            }
            catch (CJDataValueException e)
            {
                throw new UpgradeFailedException("Exception setting DISPLAY_NAME_KEY to \""+newKey+"\" for "+ node);
            }
        }
    }
}
