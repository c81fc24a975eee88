package com.callazo.green.common.pageconversions.graphics.process.responses.html;

import com.callazo.green.common.pageconversions.graphics.ConversionException;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.responses.AbstractLinkResponse;
import com.callazo.green.common.pageconversions.graphics.process.styles.IStyleManager;

import java.io.File;

import org.jdom.Content;
import org.jdom.Element;

/**
 * This response will convert an anchor element into a link element.
 */
public class AnchorLinkResponse extends AbstractLinkResponse{

    private SimpleHtmlTextStyleTagResponse styleHandler = new SimpleHtmlTextStyleTagResponse();

    /**
	 * This method will process the anchor tag.
	 *
	 * @param sourceElement The anchor element to process.
	 * @param memory The memory object that gives access to resources in response processing.
	 * @return The properly build link element.
	 * @throws ConversionException if there is an issue processing the tag.
	 */
	protected Element createLink(Element sourceElement, ProcessMemory memory) throws ConversionException {
		//if this element has an onmouseover or an onmouseout then we need to ignore it for now.
		if (sourceElement.getAttribute("onmouseover") != null || sourceElement.getAttribute("onmouseout") != null)
			 throw new ConversionException(ConversionException.INVALID_VALUE, "Attributes 'onmouseout' or 'onmouseover' are invalid.  Link will not be processed.");

		// Every anchor link is scoped external whether its href is kept as a path or packaged as a
		// resource.
		Element link = createLinkShell();

		link.setAttribute("scope", "external");

		String href = sourceElement.getAttributeValue("href");
		 // An empty or missing href cannot produce a link and aborts this anchor.
		 if (href == null || href.length() == 0)
			 throw new ConversionException(ConversionException.INVALID_VALUE);

		boolean useHrefAttributeValue = true;
		// absolute paths and urls are kept as they are; relative references may be packaged as resources.
		if(!href.startsWith(".") && (href.startsWith("/")
                ||  href.toLowerCase().startsWith("http://")
                || href.toLowerCase().startsWith("https://")
                || href.toLowerCase().startsWith("ftp://"))) {
			
            // do nothing let the default handler process the href.
		}else{
            // check to see if we are referencing a file that is located in the current working directory of the
            // page being processed.
            File referencedDocument = memory.getFile(href);
            // A relative reference to a file in the page's own directory is packaged as a resource
            // instead of a path; files elsewhere keep the raw href.
            if(memory.isInCurrentDirectory(referencedDocument)){
                memory.handleResource(href, link);
                memory.addRawMarkupResourceFile(link);
                useHrefAttributeValue = false;
            }
		}

        if(useHrefAttributeValue)
            link.setAttribute("path", href);
            
		return link;
	}

	/**
	 *  This method will process text markup and its sub-elements
	 *  for the anchor tag.
	 *
	 * @param sourceContent This is the anchor source element.
	 * @param parentElement The cjv element that will be the parent of any elements created.
	 * @param ruleManager The rule manager used to process the child nodes.
	 * @param memory The memory object that gives access to resources in response processing.
	 */
	protected void processStyleAndChildren(Content sourceContent, Element parentElement, IRuleManager ruleManager, ProcessMemory memory) {
		//force underline through style
		 IStyleManager styleManager = memory.getStyleManager();
		 // The pushed underline must be removed after the children are processed, or it would leak
		 // into later siblings.
		 styleManager.pushStyleProperties("text-decoration: underline;");
		 styleHandler.process(sourceContent, parentElement, ruleManager, memory);
		 styleManager.removeComboInfo();
	}



}
