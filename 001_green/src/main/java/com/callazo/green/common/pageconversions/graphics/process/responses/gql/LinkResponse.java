/*
 * Converts a gql link into an internal-scope output link that carries the source path, and
 * converts the link's content under a style class. The class pushed onto the style manager is the
 * link's category or, by default, "linkText", and removeComboInfo is called after the children are
 * handled. A link with no element or text content gets a synthetic read-only charstr that shows
 * its path instead.
 */
package com.callazo.green.common.pageconversions.graphics.process.responses.gql;

import com.callazo.green.common.pageconversions.graphics.ConversionException;
import com.callazo.green.common.pageconversions.graphics.jdom.ElementAndTextFilter;
import com.callazo.green.common.pageconversions.graphics.jdom.InputElementUtilities;
import com.callazo.green.common.pageconversions.graphics.process.IRuleManager;
import com.callazo.green.common.pageconversions.graphics.process.ProcessMemory;
import com.callazo.green.common.pageconversions.graphics.process.responses.AbstractLinkResponse;
import com.callazo.green.common.pageconversions.graphics.process.styles.IStyleManager;

import java.util.List;

import org.jdom.Content;
import org.jdom.Element;

/**
 * GraphicProcessingResponse type that handles the processing of a gql link element in a graphic.
 */
public class LinkResponse extends AbstractLinkResponse {
    /**
     * Processes the style and children of the provided gql element. The output will be placed as a child of parent element.
     */
    @Override
    protected void processStyleAndChildren(Content sourceElement, Element parentElement, IRuleManager ruleManger, ProcessMemory memory) {
        final Element gqlLink = (Element) sourceElement;
        final IStyleManager styleManager = memory.getStyleManager();

        String category = gqlLink.getAttributeValue("category");

        if (category != null) {
            // This push is paired with the removeComboInfo call at the end, and every child below
            // is converted while it is in effect.
            styleManager.pushClassInfo(category);
        }
        else
            styleManager.pushClassInfo("linkText");

        // Only content kept by ElementAndTextFilter counts, so an element holding nothing of that
        // kind takes the path-text branch.
        List inputChildren = gqlLink.getContent(new ElementAndTextFilter());

        if (inputChildren.isEmpty()) {
            // no content: show the link's path as read-only text
            Element gqlCharstr = new Element("charstr", InputElementUtilities.GQL);
            gqlCharstr.setAttribute("primname", gqlLink.getAttributeValue("path"));
            gqlCharstr.setAttribute("editable", "false");
            ruleManger.handle(gqlCharstr, memory);
        } else {
            processAllChildren(gqlLink, ruleManger, memory);
        }

        // This runs after both branches, balancing the class pushed at the start.
        styleManager.removeComboInfo();
    }

    @Override
    protected Element createLink(Element element, ProcessMemory memory) throws ConversionException {
        Element link = createLinkShell();
        link.setAttribute("scope", "internal");

        String path = element.getAttributeValue("path");
        // A path is required; a link without one fails with INVALID_VALUE instead of producing a
        // link with no target.
        if (path == null)
            throw new ConversionException(ConversionException.INVALID_VALUE, "gql:link element missing path");

        link.setAttribute("path", path);

        return link;
    }
}
