/*
 * Checks whether content is an element whose type attribute, compared without case, marks it as a
 * radio image button.
 */
package com.callazo.green.common.pageconversions.graphics.process.conditions;

import org.jdom.Content;
import org.jdom.Element;

public class ButtonRadioCondition extends AbstractConversionCondition {
	public boolean isMet(Content source) {
		if (!(source instanceof Element)) {
			return false;
		}
		
		Element sourceElement = (Element) source;
		String value = sourceElement.getAttributeValue("type");
		// Either qualified name or the code "2" matches; a missing type attribute gives false
		// instead of a null dereference.
		return value != null && (value.equalsIgnoreCase("ControlImageButton.RADIO") ||
				value.equalsIgnoreCase("WidgetImageButton.RADIO") ||
				value.equalsIgnoreCase("2"));
	}
}
