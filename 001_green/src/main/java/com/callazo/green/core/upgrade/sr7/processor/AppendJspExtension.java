/*
 * Appends ".jsp" to a node's string value unless the value is null or already ends with ".jsp", so
 * running it again leaves the value unchanged.
 */
package com.callazo.green.core.upgrade.sr7.processor;

import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.upgrade.Processor;

public class AppendJspExtension implements Processor
{

    public void execute(CoreNode node)
    {
        String value = node.getValueString();
        if ((value != null) && (!value.endsWith(".jsp")) ){
            node.setValueString(value + ".jsp");
        }
    }
}
