package com.callazo.installer;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Static helpers for walking the W3C DOM of options.xml: the root element, child elements by
 * tag name and typed attributes.
 */
public class DomUtility
{
    public static Element getFirstChildElement(Document document)
    {
        // This returns the root element, not the first child node of the document.
        return document.getDocumentElement();
    }

    /**
     * First direct child element with this tag; null when there is none or the parent is null.
     */
    public static Element getChild(Element parent, String tag)
    {
        List<Element> children = getChildren(parent, tag);
        return children.isEmpty() ? null : children.get(0);
    }

    /**
     * Direct child elements with this tag, in document order; empty when the parent is null.
     */
    public static List<Element> getChildren(Element parent, String tag)
    {
        List<Element> children = new ArrayList<Element>();
        if (parent == null) {
            return children;
        }
        // Only direct children are visited; deeper descendants with the same tag are not returned.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            // The tag must match exactly, including any prefix, and the match is case-sensitive.
            if (node instanceof Element && tag.equals(((Element) node).getTagName())) {
                children.add((Element) node);
            }
        }
        return children;
    }

    /**
     * A missing element or attribute gives the default; otherwise only exactly "true" reads as true.
     */
    public static boolean getAttributeAsBoolean(Element element, String name, boolean dflt)
    {
        if (element == null || !element.hasAttribute(name)) {
            return dflt;
        }
        // "TRUE", "yes" and an empty value all read as false; only a missing attribute gives the
        // default.
        return "true".equals(element.getAttribute(name));
    }
}
