package com.callazo.green.common.pageconversions.graphics.process.conditions;

import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.styles.StyleUtilities;

import java.util.Map;

import org.jdom.Content;
import org.jdom.Element;

/**
 * Determines whether the given content contains a span tag with an absolute position.
 */
public class AbsolutelyPositionedSpanCondition extends AbstractConversionCondition {
    /**
     * Gets whether the given content is met.
     *
     * @param sourceContent
     *          the content to evaluate
     * @return true if the element meets the criteria for this condition; otherwise, false
     */
    public boolean isMet(Content sourceContent) {
        // Only elements can carry a style attribute; text and other content never match.
        if (sourceContent instanceof Element) {
            Element sourceElement = (Element) sourceContent;
            if ("span".equals(InputElementUtilities.getExtendedElementName(sourceElement))) {
                String style = sourceElement.getAttributeValue("style");
                if (style != null) {
                    // determine if the span is absolutely positioned
                    Map properties = StyleUtilities.parsePropertyString(style);
                    // Both parts must hold: a span with position absolute but neither left nor
                    // top, or with left or top but no absolute position, does not match. The
                    // position value is compared exactly, so "Absolute" or a value with
                    // surrounding spaces fails.
                    return (properties.containsKey("left") || properties.containsKey("top")) &&
                            "absolute".equals(properties.get("position"));
                }
            }
        }
        return false;
    }
}
