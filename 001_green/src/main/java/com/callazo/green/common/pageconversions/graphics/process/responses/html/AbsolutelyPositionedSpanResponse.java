/*
 * Converts a styled span into a new region element on the screen element, placed relative to the
 * nearest enclosing region. The new region first copies the enclosing region's layout, size and
 * position. The span's left and top style values are then added to the copied x and y positions,
 * and its width and height replace the copied size. The region is pushed as the parent context
 * while the inherited text-style processing runs, and popped afterwards, so the span's content is
 * created inside it.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses.html;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.styles.StyleUtilities;

import java.util.Map;

import org.jdom.Content;
import org.jdom.DataConversionException;
import org.jdom.Element;

public class AbsolutelyPositionedSpanResponse extends SimpleHtmlTextStyleTagResponse {
	protected void process(Content sourceContent, Element parentElement, IRuleManager ruleManager, ProcessMemory memory) {
		Element span = (Element) sourceContent;

		Map styleProperties = StyleUtilities.parsePropertyString(span.getAttributeValue("style"));

		Element regionParent = memory.findParentContext("region");
		// The incoming parentElement is replaced here, so the caller's parent only matters to the
		// inherited processing through this new region.
		parentElement = OutputElementUtilities.generateCjvElement("region");
		parentElement.setAttribute("id", OutputElementUtilities.generateId("region"));

		// Copying the enclosing region's box first means any style value the span does not set
		// keeps the enclosing region's value.
		parentElement.setAttribute("layout", regionParent.getAttributeValue("layout"));
		parentElement.setAttribute("height", regionParent.getAttributeValue("height"));
		parentElement.setAttribute("width", regionParent.getAttributeValue("width"));
		parentElement.setAttribute("y-position", regionParent.getAttributeValue("y-position"));
		parentElement.setAttribute("x-position", regionParent.getAttributeValue("x-position"));

		Object left = styleProperties.get("left");
		Object top = styleProperties.get("top");
		try {
			// Left and top are offsets, not absolute positions. For example, a copied x-position
			// of "100" plus a left value that convertUnits turns into 20 gives "120".
			if (left != null)
				parentElement.setAttribute("x-position", String.valueOf(parentElement.getAttribute("x-position").getIntValue() + StyleUtilities.convertUnits((String) left)));
			if (top != null)
				parentElement.setAttribute("y-position", String.valueOf(parentElement.getAttribute("y-position").getIntValue() + StyleUtilities.convertUnits((String) top)));
		} catch (DataConversionException e) {
			throw new CJRuntimeException(e.getMessage());
		}

		Object width = styleProperties.get("width");
		// Width and height replace the copied size rather than adding to it.
		if (width != null)
			parentElement.setAttribute("width", String.valueOf(StyleUtilities.convertUnits((String) width)));

		Object height = styleProperties.get("height");
		if (height != null)
			parentElement.setAttribute("height", String.valueOf(StyleUtilities.convertUnits((String) height)));

		// The region is added to the screen element, not to the enclosing region, so its position
		// stands on its own.
		memory.getScreenElement().addContent(parentElement);
		// The push and the remove must bracket super.process so that later siblings see the
		// earlier context again.
		memory.addParentContext(parentElement);
		super.process(sourceContent, parentElement, ruleManager, memory);
		memory.removeParentContext();
	}

}
