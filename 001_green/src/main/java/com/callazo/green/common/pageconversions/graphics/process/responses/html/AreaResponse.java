/*
 * Turns an HTML image-map area into a map association under the current parent context, using the
 * color map manager. If the area's href cannot be resolved into an expression, an audit message is
 * recorded and nothing is produced. Otherwise the association receives a map-navigation-region
 * that shares its link-group. The coords become map-navigation-point children, and a two-point
 * rectangle is expanded to all four corners. An alt attribute becomes hover text in the default
 * locale.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses.html;

import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.maps.IColorMapManager;
import com.callazo.green.common.pageconversions.graphics.process.responses.AbstractConversionResponse;

import java.util.StringTokenizer;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Element;

@SuppressWarnings({"unchecked"})
public class AreaResponse extends AbstractConversionResponse {

	protected Element determineParent(Content sourceElement, ProcessMemory memory){
		return memory.retrieveParentContext();
	}

	protected void process(Content sourceContent, Element parentElement, IRuleManager ruleManager, ProcessMemory memory){
		Element sourceElement = (Element) sourceContent;
		IColorMapManager colorMapManager = memory.getColorMapManager();
		// setHrefInfo must succeed before getHrefInfoExpression is read, because the expression
		// comes from that call.
		if (!colorMapManager.setHrefInfo(sourceElement.getAttributeValue("href"))){
			AuditManager.getInstance().addMessage(2, parentElement.getAttributeValue("id"), "Cannot_determine_expression_for_an_area_element", null);
			return;
		}
	    
		String expression = colorMapManager.getHrefInfoExpression();

        String areaid = sourceElement.getAttributeValue("id");

		Element mapAssociation = memory.getColorMapManager().addMapAssociation(memory.retrieveParentContext(), expression, areaid, true, null);
		// These fixed attributes mark the association as driven by the area's link, not by a real
		// color in the image.
		mapAssociation.setAttribute("original-color", "0x0");
		mapAssociation.setAttribute("has-variable-color", "false");
		mapAssociation.setAttribute("property", "~color");

		Attribute coords = sourceElement.getAttribute("coords");
		// The flag is only set when coords exist, but the navigation region below is added either
		// way.
		if (coords != null)
			mapAssociation.setAttribute("has-navigation-region", "true");

		Element mapNavigationRegion = createCjvElement("map-navigation-region");
		mapAssociation.addContent(mapNavigationRegion);
		String linkGroup = mapAssociation.getAttributeValue("link-group");
			mapNavigationRegion.setAttribute("link-group", linkGroup);
			// The identifier is the text after the last hyphen, so "group-7" gives "7". With no
			// hyphen, lastIndexOf is -1 and the whole value is used.
			mapNavigationRegion.setAttribute("common-link-identifier", linkGroup.substring(linkGroup.lastIndexOf("-") +1));
		colorMapManager.setNavigationRegionAttributes(mapNavigationRegion);

		if (coords != null){
			String coordsValue = coords.getValue();
			StringTokenizer maptokens = new StringTokenizer(coordsValue,",");

			Element mapNavigationPoint = null;
			// A missing shape attribute defaults to a rectangle.
			String shape = sourceElement.getAttributeValue("shape", "rect").toLowerCase();
			// The rectangle branch needs exactly four tokens. Any other shape or count falls to
			// the generic pairing below.
			if((("rect".equalsIgnoreCase(shape)) || ("rectangle".equalsIgnoreCase(shape))) && (maptokens.countTokens() == 4)){
				String pos = null;
				int count = 0;
				String[] xCoord = new String[2];
				String[] yCoord = new String[2];
				int index = 0;
				// For coords "10,20,110,80", this loop appends the points (10,20) and (110,80) and
				// fills xCoord {10,110} and yCoord {20,80}.
				while(maptokens.hasMoreTokens()){
					pos = ((String) maptokens.nextElement()).trim();
					// coordinates come in x,y pairs; each pair becomes a navigation point.
					if (count == 0){
						mapNavigationPoint = createCjvElement("map-navigation-point");
						mapNavigationRegion.addContent(mapNavigationPoint);
						mapNavigationPoint.setAttribute("x-position", pos);
						xCoord[index] = pos;
						count++;
					}else{
						mapNavigationPoint.setAttribute("y-position", pos);
						count = 0;
						yCoord[index] = pos;
						index++;
					}
				}

				// the two given points are opposite corners; add the two remaining corners
				// so the navigation region describes the whole rectangle.
				mapNavigationPoint = createCjvElement("map-navigation-point");
				// Inserting at index 1 places (110,20) between the two given points. Appending
				// (10,80) then gives the corner order (10,20), (110,20), (110,80), (10,80).
				mapNavigationRegion.addContent(1, mapNavigationPoint);
				mapNavigationPoint.setAttribute("x-position", xCoord[1]);
				mapNavigationPoint.setAttribute("y-position", yCoord[0]);


				mapNavigationPoint = createCjvElement("map-navigation-point");
				mapNavigationRegion.addContent(mapNavigationPoint);
				mapNavigationPoint.setAttribute("x-position", xCoord[0]);
				mapNavigationPoint.setAttribute("y-position", yCoord[1]);

			}else{
				// Each x,y pair becomes one point. With an odd number of tokens, the last point
				// gets only an x-position.
				String pos = null;
				int count = 0;
	
				while(maptokens.hasMoreTokens()){
					pos = ((String) maptokens.nextElement()).trim();
					// coordinates come in x,y pairs; each pair becomes a navigation point.
					if (count == 0){
						mapNavigationPoint = createCjvElement("map-navigation-point");
						mapNavigationRegion.addContent(mapNavigationPoint);
						mapNavigationPoint.setAttribute("x-position", pos);
						count++;
					}else{
						mapNavigationPoint.setAttribute("y-position", pos);
						count = 0;
					}
				}
			}
		}

		Attribute alt = sourceElement.getAttribute("alt");
		if (alt != null){
			Element hoverText = createCjvElement("hover-text");
			mapNavigationRegion.addContent(hoverText);
			Element inlineText = createCjvElement("inline-text");
			// The id combines the color map id with a generated inline-text id, and the combined
			// string is passed through generateId again.
			inlineText.setAttribute("id", OutputElementUtilities.generateId(memory.getColorMapManager().getColorMapId() + "-color-map-" + OutputElementUtilities.generateId("inline-text")));
			Element variant = createCjvElement("variant");
			variant.setAttribute("lang", memory.getDefaultLocale().toString());
			variant.addContent(alt.getValue());
			inlineText.addContent(variant);
			hoverText.addContent(inlineText);
		}
	}


}
