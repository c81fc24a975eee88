/*
 * Reads the text of a colormap script block, strips it down and hands it to the color map manager.
 * It then sets the three-color flag by comparing the text against two recognized lighting scripts.
 * An unrecognized script is still stored, but an audit warning is recorded.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses.html;

import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.maps.IColorMapManager;
import com.callazo.green.common.pageconversions.graphics.process.responses.AbstractConversionResponse;

import java.util.regex.Pattern;

import org.jdom.Content;
import org.jdom.Element;

public class ScriptColorMapResponse extends AbstractConversionResponse
{
    private static final String FUNCTION_VAL = "function(val){returnMath.min(Math.round(val/10),10);}";

    /* Recognized lighting scripts, with spaces removed */
    private static final String PROCESS_LIGHTING_VALUE_TYPE_1 = new String("functionprocessLightingValue(value){switch(value){case\"1\":return\"#FFFFFF\";//displayWhitecolordefault:return\"#C0C0C0\";//displayGraycolorforanyothervalue}}LightingColorMap.setProcessValue(processLightingValue);");
    private static final String PROCESS_LIGHTING_VALUE_TYPE_2 = new String("functionprocessLightingValue(value){switch(value){case\"1\":return\"#FFFFFF\";//displayWhitecolorcase\"0\":return\"#A8A8A8\";//displayGraycolordefault:return\"#FFFFFF\";//displayWhitecolorforanyothervalue}}SetColorColorMap.setProcessValue(processLightingValue);");

    private static final Pattern comma = Pattern.compile(",");

    protected Element determineParent(Content sourceElement, ProcessMemory memory)
    {
        return memory.retrieveParentContext();
    }

    protected void process(Content sourceContent, Element parentElement, IRuleManager ruleManager, ProcessMemory memory)
    {
        Element sourceElement = (Element)sourceContent;
        String text = sourceElement.getText();

        if (text != null)
        {
            // The class [ *] drops every space and asterisk, then newlines are dropped, so "case
            // \"1\": return" becomes "case\"1\":return". Tabs and carriage returns are kept and
            // will stop a match.
            String value = text.trim().replaceAll("[ *]", "").replaceAll("[\n]", "");

            if (value != null)
            {
                IColorMapManager colorMapManager = memory.getColorMapManager();
                // The text is stored before matching, so the manager keeps it even when it is not
                // recognized.
                colorMapManager.setScriptBlockText(value);

                // Matching ignores case, so the scripts may differ in letter case only.
                if (value.equalsIgnoreCase(PROCESS_LIGHTING_VALUE_TYPE_1))
                    colorMapManager.setScriptUseThreeColors(false);
                else if (value.equalsIgnoreCase(PROCESS_LIGHTING_VALUE_TYPE_2))
                    colorMapManager.setScriptUseThreeColors(true);
                else
                    AuditManager.getInstance().addMessage(2, "A_colormap_contained_custom_javascript");
            }
        }
    }
}
