/*
 * Attaches a gql image area label to its map link in the output. The map-link is the current
 * parent context or, failing that, its nearest map-link ancestor. The area is resolved through the
 * color map manager against the map-source-image of the enclosing color-map, and the resulting
 * expression, link group and optional common link id are copied onto the map link. The first
 * map-association in that link group is then marked as labelled and given a center point, and the
 * label text, if any, is appended to the map link as styled inline text. Each lookup failure
 * writes a level-2 audit message and returns early.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses.gql;

import com.callazo.green.common.pageconversions.graphics.AuditManager;
import com.callazo.green.common.pageconversions.graphics.jdom.OutputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.maps.IColorMapManager;
import com.callazo.green.common.pageconversions.graphics.process.responses.AbstractConversionResponse;

import org.jdom.Attribute;
import org.jdom.Content;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.filter.Filter;
import org.jdom.xpath.XPath;

/**
 * GraphicProcessingResponse type that handles the processing of a gql ImageAreaLabel element in a graphic.
 */
public class ImageAreaLabelResponse extends AbstractConversionResponse {

    @Override
    protected Element determineParent(Content sourceElement, ProcessMemory memory) {
        // The output parent is whatever parent context the process memory holds at this point, and
        // process uses that same context as the start of its searches.
        return memory.retrieveParentContext();
    }

    @Override
    protected void process(Content sourceContent, Element parentElement, IRuleManager ruleManager, final ProcessMemory memory) {

        IColorMapManager colorMapManager = memory.getColorMapManager();
        Element sourceElement = (Element) sourceContent;
        // The parent context is tested directly first because the ancestor axis used in the search
        // below excludes the context node itself.
        Element mapLink = memory.retrieveParentContext();

        if (!"map-link".equalsIgnoreCase(mapLink.getName())) {
            try {
                mapLink = (Element) XPath.selectSingleNode(memory.retrieveParentContext(), "ancestor::*[local-name()='map-link']");
            } catch (JDOMException ex) {
                AuditManager.getInstance().addMessage(2, "Error_associating_an_image_area_label");
                return;
            }
            if (mapLink == null) {
                AuditManager.getInstance().addMessage(2, "Error_associating_an_image_area_label");
                return;
            }
        }

        // Without an areaid nothing on the map link is changed; labeltext is put in the audit
        // message so the label can be identified.
        String areaid = sourceElement.getAttributeValue("areaid");

        if (areaid == null) {
            String labeltextValue = sourceElement.getAttributeValue("labeltext");
            AuditManager.getInstance().addMessage(2, "ImageAreaLabel_areaid_attribute_is_not_found", new String[]{"areaid", "labeltext", labeltextValue});
            return;
        }

        Element mapSourceImage = null;

        try {
            // The color-map is found from the parent context, not from the map link, and its
            // map-source-image child holds the map-association elements scanned below.
            Element colorMap = (Element) XPath.selectSingleNode(memory.retrieveParentContext(), "ancestor::*[local-name()='color-map']");
            if (colorMap == null) {
                String labeltextValue = sourceElement.getAttributeValue("labeltext");
                if (labeltextValue != null) {
                     AuditManager.getInstance().addMessage(2, "Error_processing_image_area_label2", new String[]{labeltextValue});
                }
                else {
                     AuditManager.getInstance().addMessage(2, "Error_processing_image_area_label");
                }
                return;
            }
            mapSourceImage = colorMap.getChild("map-source-image", OutputElementUtilities.CJV);
        }
        catch (JDOMException ex) {
            AuditManager.getInstance().addMessage(2, "Error_processing_image_area_label");
            return;
        }

        // A null link group means the manager could not associate this areaid, and it is reported
        // with the same message as a missing areaid.
        String linkGroup = colorMapManager.createMapAssocForImageAreaLabel(areaid, mapSourceImage);
        if (linkGroup == null) {
            String labeltextValue = sourceElement.getAttributeValue("labeltext");
            AuditManager.getInstance().addMessage(2, "ImageAreaLabel_areaid_attribute_is_not_found", new String[]{"areaid", "labeltext", labeltextValue});
            return;
        }

        String expression = colorMapManager.getMapAssocExpression(areaid);
        mapLink.setAttribute("expression", expression);
        mapLink.setAttribute("link-group", linkGroup);

        String commonLinkId = colorMapManager.getCommonLinkId(areaid);
        if (commonLinkId != null)
            mapLink.setAttribute("common-link-identifier", commonLinkId);

        // Matches map-association elements by local name, case-insensitively, in any namespace.
        Filter mapAssocFilter = new Filter() {
            public boolean matches(Object o) {
                return (o instanceof Element && ((Element)o).getName().equalsIgnoreCase("map-association"));
            }
        };


        // mark the first map association of this link group as labelled, centred on the map link
        for (Object mapAssocObject : mapSourceImage.getContent(mapAssocFilter)) {
            Element mapAssocElement = (Element)mapAssocObject;
            // Only associations in the same link group are considered, and the break below stops
            // after the first one, so later matches are left unlabelled.
            if (!mapAssocElement.getAttributeValue("link-group").equals(linkGroup))
                continue;

            // The center is the midpoint of the map link's box, using integer division: width 41
            // and x-position 10 give 20 + 10 = 30. All four attributes must hold integer strings.
            int x = Integer.parseInt(mapLink.getAttributeValue("width"))/2 + Integer.parseInt(mapLink.getAttributeValue("x-position"));
            int y = Integer.parseInt(mapLink.getAttributeValue("height"))/2 + Integer.parseInt(mapLink.getAttributeValue("y-position"));

            mapAssocElement.setAttribute("has-label", "true");

            Element labelCenterPoint = createCjvElement("label-center-point");
            mapAssocElement.addContent(labelCenterPoint);

            labelCenterPoint.setAttribute("x-position", Integer.toString(x));
            labelCenterPoint.setAttribute("y-position", Integer.toString(y));

            // The work-independently flag is set only when the manager reports it for this
            // expression and area.
            if (colorMapManager.shouldLabelWorkIndependently(expression, areaid)) {
                mapAssocElement.setAttribute("work-independently", "true");
            }

            break;
        }

        Attribute labeltext = sourceElement.getAttribute("labeltext");
        if (labeltext != null) {

            Element inlineText = createCjvElement("inline-text");

            // The id combines the color map id, the text "-color-map-" and a generated inline-text
            // id, and then passes the whole string through generateId.
            inlineText.setAttribute("id", OutputElementUtilities.generateId(memory.getColorMapManager().getColorMapId() + "-" + "color-map-" + OutputElementUtilities.generateId("inline-text")));

            inlineText.setAttribute("style-idref", memory.getStyleManager().retrieveStyleIdForControl(sourceElement));

            // The style id is read back from the element so the underline check uses exactly what
            // was stored.
            String styleId = inlineText.getAttributeValue("style-idref");

            //check for underline attr and update the map link output element
            String isUnderlined = "false";
            if (styleId != null) {
                // The static trait element for this style is assumed to exist. When it is not
                // underlined, is-underlined is left unset rather than written as "false".
                Element outputStyle = memory.getStaticTraitElement(styleId);
                String textDecorationValue = outputStyle.getAttributeValue("text-decoration");
                if ("underline".equals(textDecorationValue)) {
                    isUnderlined = "true";
                    mapLink.setAttribute("is-underlined", isUnderlined);
                }
            }

            Element variant = createCjvElement("variant");  //     <cjv:variant lang="en">
            // The label text is stored raw in a single variant tagged with the default locale.
            variant.setAttribute("lang", memory.getDefaultLocale().toString());

            variant.addContent(labeltext.getValue());

            inlineText.addContent(variant);

            // The inline text goes under the map link, not under the parent chosen by
            // determineParent.
            mapLink.addContent(inlineText);
        }
    }
}
