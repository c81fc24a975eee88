package com.callazo.green.common.pageconversions.graphics.process.responses.html;

import com.callazo.green.common.CJRuntimeException;
import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.ConversionException;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.responses.AbstractConversionResponse;
import com.callazo.green.common.pageconversions.graphics.process.styles.StyleUtilities;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Element;

/**
 *  This response will handle the creation of the image navigation map imbedded in an html file.
 */
public class ImageNavigationMapResponse extends AbstractConversionResponse{

	protected Element determineParent(Content sourceContent, ProcessMemory memory){
		return memory.retrieveParentContext();
	}

	/**
	 * Prepares the image in the current parent context as the source image of a map. It moves the
	 * image to the origin and sets its height and width from the source element. It also records
	 * the image's file name and registers the src as a resource of that image.
	 */
	protected void process(Content sourceContent, Element parentElement, IRuleManager ruleManager, ProcessMemory memory){
		// The image is read from the parent context again rather than taken from parentElement.
		Element mapSourceImage = memory.retrieveParentContext();
		mapSourceImage.setAttribute("x-position", "0");
		mapSourceImage.setAttribute("y-position", "0");

        Element sourceElement = (Element)sourceContent;
		Attribute src = sourceElement.getAttribute("src");
		Attribute height = sourceElement.getAttribute("height");
		Attribute width = sourceElement.getAttribute("width");

		// When parentElement has a height, that height is passed as a second argument to the unit
		// conversion. Otherwise the value is converted on its own.
		if (height != null)
			if(parentElement.getAttribute("height") != null)
				mapSourceImage.setAttribute("height", String.valueOf(StyleUtilities.convertUnits(height.getValue(),parentElement.getAttribute("height").getValue())));
			else //this is for no parent picture height
				mapSourceImage.setAttribute("height", String.valueOf(StyleUtilities.convertUnits(height.getValue())));

		// Width follows the same rule as height, using the parent's width attribute.
		if (width != null)
			if (parentElement.getAttribute("width") != null)
				mapSourceImage.setAttribute("width", String.valueOf(StyleUtilities.convertUnits(width.getValue(), parentElement.getAttribute("width").getValue())));
			else
				mapSourceImage.setAttribute("width", String.valueOf(StyleUtilities.convertUnits(width.getValue())));


		if (src != null) {
			String path = src.getValue();
			if (path != null) {
				// Only the part after the last slash is kept, so "img/map.gif" becomes "map.gif".
				// A path without a slash is kept whole.
				int nameStartPosition = path.lastIndexOf("/");
				if (nameStartPosition > -1)
					mapSourceImage.setAttribute("original-image-name", path.substring(nameStartPosition + 1));
				else
					mapSourceImage.setAttribute("original-image-name", path);
			}
				

			// Any ConversionException stops processing with an unchecked exception. A missing
			// resource also adds an audit message naming the context's id first.
			try {
				memory.handleResource(src.getValue(), mapSourceImage);
			} catch (ConversionException e) {
				if (e.getType() == ConversionException.RESOURCE_NOT_FOUND)
					AuditManager.getInstance().addMessage(3, memory.retrieveParentContext().getAttributeValue("id"), "Color_Map_source_image_not_found.", new Object[]{e});
				throw new CJRuntimeException(e.getMessage());
			}
		}
	}

}
