package com.callazo.green.common.pageconversions.graphics.process.responses.html;

import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.responses.AbstractConversionResponse;

import org.jdom.Content;
import org.jdom.Element;

/**
 *	This response is used to handle the HTML <br> tag.         
 */
public class BreakTagResponse extends AbstractConversionResponse {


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
		// A break never creates its own container; it always writes into the current parent
		// context.
		return memory.retrieveParentContext();
	}


	/**
	 * This response generates a new line in the cjv output.
	 *
	 * @param sourceContent This is the html <br> tag being processed.
	 * @param parentElement The cjv element found in the process memory object that will be the parent of any elements created
	 * in this response.  This can be a culled parent also and does not necessarily have a relationship with the sourceContent
	 * object.
	 * @param ruleManager The rule manager that can process nodes that are found via XPath expressions to apply any rules
	 * that match the additional nodes that are found.
	 * @param memory The memory object that gives access to resources in response processing.
	 */
	protected void process(Content sourceContent, Element parentElement, IRuleManager ruleManager, ProcessMemory memory) {
		// Appends one line-break element and processes no children.
		parentElement.addContent(createCjvElement("line-break"));
	}
	

}
