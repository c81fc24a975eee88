/*
 * Clears per-language display-name values that look like untranslated placeholders, on nodes that
 * carry a display-name key. Each language variant of DISPLAY_NAME is checked. A variant is cleared
 * when its trimmed value ends with an underscore plus that variant's language code, compared
 * case-insensitively.
 */
package com.callazo.green.core.upgrade.sr7.processor;

import com.callazo.green.common.CJTrace;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.NodeAttribute;
import com.callazo.green.core.upgrade.Processor;

import java.util.List;

public class DeleteNotTranslatedDisplayName implements Processor
{
    private static final CJTrace trace = new CJTrace(DeleteNotTranslatedDisplayName.class);

    public void execute(CoreNode node)
    {
        if ( node.hasAttribute(CoreNode.DISPLAY_NAME_KEY) )
        {
            List attrs = node.getAttributes();

            for (int i = 0; i < attrs.size(); i++)
            {
                NodeAttribute na = (NodeAttribute) attrs.get(i);
                if ( na.getBaseAttribute() == CoreNode.DISPLAY_NAME )
                {
                    String dispVal = node.getAttribute(na).trim();

                    String lang = na.getLanguage();

                    String dispKey = node.getAttribute(CoreNode.DISPLAY_NAME_KEY);
                    // For example, language "de" with value "Pump_DE " trims and lowercases to
                    // "pump_de", which ends with "_de", so it is cleared; "Pumpe" is kept.
                    if ( dispKey != null &&
                         dispVal.toLowerCase().endsWith("_" + lang.toLowerCase()) )
                    {
                       node.clearAttribute(na);
                    }
               }
            }
        }
    }
}
