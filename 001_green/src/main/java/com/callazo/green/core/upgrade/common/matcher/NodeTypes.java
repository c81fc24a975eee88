/*
 * Matches a node whose type equals any type named in a comma-separated list. The array is sized by
 * the token count, so each name fills one slot. An unknown name aborts construction, and empty
 * text gives an empty array that never matches, e.g. "A, B" checks two types.
 */
package com.callazo.green.core.upgrade.common.matcher;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.upgrade.Matcher;
import com.callazo.green.core.upgrade.UpgradeFailedException;

import java.util.StringTokenizer;

import org.jdom.Element;

public class NodeTypes implements Matcher
{
    private short[] nodeTypes;

    public NodeTypes(Element sourceElem)
    {
        String types = sourceElem.getTextTrim();
        StringTokenizer strtok = new StringTokenizer(types, ",");
        nodeTypes = new short[strtok.countTokens()];
        int idx = 0;
        while (strtok.hasMoreTokens()) {
            String typeName = strtok.nextToken().trim();
            try {
                nodeTypes[idx++] = NodeType.toNodeType(typeName);
            } catch (NodeType.NodeTypeException e) {
                throw new UpgradeFailedException("Unknown node type "+typeName+" specified in upgrade data.", e);
            }
        }
    }

    public boolean isMatch(CoreNode node)
    {
        for(int i = 0; i < nodeTypes.length; i++)
        {
            short nodeType = nodeTypes[i];
            if (node.getNodeType() == nodeType)
                return true;
        }
        return false;
    }
}
