package com.callazo.green.common.pageconversions.graphics.process.responses.html;

import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.styles.IStyleManager;

import org.jdom.Content;
import org.jdom.Element;

/**
 *	This response is used to handle the HTML <font> tag.  This will
 * generate style information that is pushed on to a style stack.
 * Any references to style properties when this top of the
 * stack is processing will use the property combined all the
 * properties of styles on the stack at that time.
 */
public class FontTagResponse extends HtmlContainerResponse {


	/**
	 *  This utility  will decide if the parent for this tag
	 * will be the current parent in the memory parent stack 
	 * or if this particular response will be handling it. In
	 * this case it will return the parent context regardless
	 * of what the source element is.
	 *
	 * @param sourceContent This is the source content node from the HTML fragment.
	 * @param memory The memory object that stores data for speedier processing.
	 * @return The element that will handle downstream processing where the nodes that are found via the XPath expression
	 * are searched and processed.
	 */
	protected Element determineParent(Content sourceContent, ProcessMemory memory) {
		return memory.retrieveParentContext();
	}


	/**
	 * This response converts  the html <font> tag definition and then adds
	 * this style information to the style manager as a new style that will
	 * be used on elements processed under this level.
	 *
	 * @param sourceContent This is the html <font> tag being processed.
	 * @param parentElement The cjv element found in the process memory object that will be the parent of any elements created
	 * in this response.  This can be a culled parent also and does not necessarily have a relationship with the sourceContent
	 * object.
	 * @param ruleManager The rule manager that can process nodes that are found via XPath expressions to apply any rules
	 * that match the additional nodes that are found.
	 * @param memory The memory object that gives access to resources in response processing.
	 */
	protected void process(Content sourceContent, Element parentElement, IRuleManager ruleManager, ProcessMemory memory) {
		IStyleManager manager = memory.getStyleManager();
		Element fontElement = (Element) sourceContent;
		StringBuffer styleAdditives = new StringBuffer();
		String colorAttr = fontElement.getAttributeValue("color");
		String sizeAttr = fontElement.getAttributeValue("size");
		String faceAttr = fontElement.getAttributeValue("face");
		String styleAttr = fontElement.getAttributeValue("style");
		String classAttr = fontElement.getAttributeValue("class");

		// Font attributes are converted into an inline style string pushed onto the style stack
		// for the children.
		if (colorAttr != null)
			styleAdditives.append(" color: ").append(colorAttr).append(";");
		if (sizeAttr != null){

			try{
				int sizeInt;
				// A leading sign means a size relative to the base font size; otherwise the number
				// is taken as an absolute size from 1 to 7.
				if (sizeAttr.startsWith("+") || sizeAttr.startsWith("-"))
					sizeInt = getRelativeAdjustedSize(sizeAttr, manager);
				else
					sizeInt = Integer.parseInt(sizeAttr);

				String absoluteSizeValue;
                switch(sizeInt){
					case 1:
						absoluteSizeValue = "xx-small";
						break;
					case 2:
						absoluteSizeValue = "x-small";
						break;
					case 3:
						absoluteSizeValue = "small";
						break;
					case 4:
						absoluteSizeValue = "medium";
						break;
					case 5:
						absoluteSizeValue = "large";
						break;
					case 6:
						absoluteSizeValue = "x-large";
						break;
					case 7:
						absoluteSizeValue = "xx-large";
						break;
					default:
						// Sizes outside 1..7 clamp to the nearest end, e.g. 0 becomes xx-small and
						// 9 xx-large.
						if(sizeInt < 1)
							absoluteSizeValue = "xx-small";
						else
							absoluteSizeValue = "xx-large";
						break;
				}

				styleAdditives.append(" font-size: ").append(absoluteSizeValue).append(";");

			}catch(NumberFormatException nfe){
				// an unparsable size is ignored
			}
		}
		if(faceAttr != null)
			styleAdditives.append(" font-family: ").append(faceAttr).append(";");

		// The style attribute is appended last so its properties follow the ones derived from
		// color, size and face.
		if (styleAttr != null)
			styleAdditives.append(styleAttr);

		boolean adjustStyle = false;
		if (styleAdditives.length() != 0) {
			adjustStyle = true;
			manager.pushStyleProperties(styleAdditives.toString());
		}

		// Pushes are removed in reverse order after the content is processed: class info, then
		// element info, then the style, and only those that were pushed.
		manager.pushElementInfo(fontElement);

		if(classAttr != null)
			manager.pushClassInfo(classAttr);

		processContent(fontElement, parentElement, ruleManager, memory);

		if(classAttr != null)
			manager.removeComboInfo();

		manager.removeComboInfo();
		if (adjustStyle)
			manager.removeComboInfo();

	}

	private int getRelativeAdjustedSize(String sizeAttr, IStyleManager styleManager) {
		if (!(sizeAttr.startsWith("+") || sizeAttr.startsWith("-"))) throw new IllegalArgumentException();

		int difference;
		int start = styleManager.getBaseFontSize();

		try{
			// A "+" prefix is stripped before parsing; a "-" value parses directly as a negative
			// number.
			if (sizeAttr.startsWith("+"))
				difference = Integer.parseInt(sizeAttr.substring(1).trim());
			else
				difference = Integer.parseInt(sizeAttr);
		}catch (NumberFormatException nfe){
			// An unparsable offset leaves the base size unchanged.
			difference = 0;
		}

		// The result is clamped to 1..7, e.g. base 3 with "+6" gives 7.
		start = start + difference;
		if (start < 1) start = 1;
		else if (start > 7) start = 7;

		return start;
	}

}
