package com.callazo.green.common.pageconversions.graphics.process.responses.html;

import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.responses.AbstractConversionResponse;

import java.util.Iterator;

import org.jdom.Element;

/**
 * This abstract repsonse hosts methods associated with html
 * elements that will be containers of other html elements.
 */
public abstract class HtmlContainerResponse extends AbstractConversionResponse {


	/**
	 *  This method is used to process the content of this html element.
	 * It sorts out if there might be javascript conditionals that
	 * will apply to any elements created while processing this html
	 * element.
	 * @param sourceContent This is the source html element.
	 * @param parentElement The cjv element that receives the elements created while processing.
	 * @param ruleManager The rule manager used to process the child nodes.
	 * @param memory The memory object that gives access to resources in response processing.
	 */
	protected void processContent(Element sourceContent, Element parentElement, IRuleManager ruleManager, ProcessMemory memory) {
		// Children added during processing are found by the child count taken beforehand; only
		// those new children get the conditional tied to this element's id.
		int parentContentSize = parentElement != null ? parentElement.getChildren().size() : 0;
		processAllChildren(sourceContent, ruleManager, memory);
		String id = sourceContent.getAttributeValue("id");
		// Elements without an id, or processing that added nothing, apply no conditional.
		if (parentElement != null && (parentContentSize < parentElement.getChildren().size() && id != null)) {
			Iterator iterator = parentElement.getChildren().subList(parentContentSize, parentElement.getChildren().size()).iterator();
			while (iterator.hasNext()) {
				memory.applyConditional(id, (Element) iterator.next());
			}
		}

	}
}
