/*
 * Valuator that returns the node's tree type number as a string, formatted by CJIO.numToString.
 */
package com.callazo.green.core.upgrade.common.valuator;

import com.callazo.green.common.CJIO;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Valuator;

public class TreeType implements Valuator
{
    public String getValue(CoreNode node) {
        return CJIO.numToString(node.getTreeType());
    }
}
