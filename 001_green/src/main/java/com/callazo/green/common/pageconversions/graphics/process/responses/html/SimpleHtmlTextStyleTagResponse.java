/*
 * Applies an HTML text style tag by pushing its element, inline style and class onto the style
 * manager, processing its content under them, then popping them again. Subclasses also use it to
 * place aligned content. A center or right alignment either reuses a flow layout parent or creates
 * one and pushes it as the new parent context.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses.html;

import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.styles.IStyleManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jdom.Content;
import org.jdom.Element;

public class SimpleHtmlTextStyleTagResponse extends HtmlContainerResponse
{
    /**
     * Only these exact lowercase values trigger a flow, so callers lower-case the align value
     * first. Left or any other value leaves the parent unchanged.
     */
    private static final List alignmentsRequiringFlow = Collections.unmodifiableList(Arrays.asList("center", "right"));

    protected Element determineParent(Content sourceContent, ProcessMemory memory)
    {
        return memory.retrieveParentContext();
    }

    protected void process(Content sourceContent, Element parentElement, IRuleManager ruleManager, ProcessMemory memory)
    {
        Element styleElement = (Element)sourceContent;
        IStyleManager styleManager = memory.getStyleManager();
        styleManager.pushElementInfo(styleElement);

        String styleAttr = styleElement.getAttributeValue("style");
        String classAttr = styleElement.getAttributeValue("class");
        if ( styleAttr != null)
            styleManager.pushStyleProperties(styleAttr);
        if ( classAttr != null)
            styleManager.pushClassInfo(classAttr);

        processContent(styleElement, parentElement, ruleManager, memory);

        // There is one removal for each push above, so this tag's styles do not leak into the
        // siblings processed after it. The final removal matches pushElementInfo.
        if (classAttr != null)
            styleManager.removeComboInfo();
        if (styleAttr != null)
            styleManager.removeComboInfo();
        styleManager.removeComboInfo();
    }

    protected Element determineAlignmentParent(Element parentElement, String alignment, ProcessMemory memory)
    {
        boolean isParentFlow = "flow-layout".equals(parentElement.getName());
        // Flows are not nested. A parent that is already a flow layout just gets its horizontal
        // alignment overwritten.
        if (alignmentsRequiringFlow.contains(alignment) && !isParentFlow)
        {
            Element flow = createCjvElement("flow-layout");
            flow.setAttribute("id", OutputElementUtilities.generateId("flow-layout"));
            flow.setAttribute("horizontal-alignment", alignment);
            flow.setAttribute("vertical-alignment", "top");
            String parentHeight = parentElement.getAttributeValue("height");
            String parentWidth = parentElement.getAttributeValue("width");

            // Height and width are copied only when positive. They must be integer strings here,
            // since Integer.parseInt throws NumberFormatException otherwise.
            if (parentHeight != null && Integer.parseInt(parentHeight) > 0)
                flow.setAttribute("height", parentHeight);
            if (parentWidth != null && Integer.parseInt(parentWidth) > 0)
                flow.setAttribute("width", parentWidth);

            parentElement.addContent(flow);
            parentElement = flow;
            // The caller must remove this pushed context once done, as the line-padded container
            // does when the returned element differs from the one it passed.
            memory.addParentContext(flow);
        }
        else if (alignmentsRequiringFlow.contains(alignment) && isParentFlow)
            parentElement.setAttribute("horizontal-alignment", alignment);

        return parentElement;
    }
}
