/*
 * Writes JDOM XML with each element's attributes emitted in name order, by sorting a copy of the
 * attribute list and handing it to the inherited printer; everything else follows the given
 * Format.
 */
package com.callazo.green.toolscommon.utility.xml;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Class which will sort attributes when outputting XML.
 *
 */
public class XMLOutputterSortedAttributes extends XMLOutputter {
    public XMLOutputterSortedAttributes() {

    }

    public XMLOutputterSortedAttributes(Format format) {
        super(format);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void printAttributes(Writer out, List originalAttributes, Element parent, NamespaceStack namespaces) throws IOException {
        // Sorting a copy leaves the element's own attribute list in its original order.
        List<Attribute> attributes = new ArrayList<Attribute>(originalAttributes);
        Collections.sort(attributes, new Comparator<Attribute>() {
            @Override
            public int compare(Attribute attribute1, Attribute attribute2) {
                // Compares local names case-sensitively, so "Zeta" sorts before "alpha"; the
                // stable sort keeps same-named attributes in their original order.
                return attribute1.getName().compareTo(attribute2.getName());
            }
        });
        super.printAttributes(out, attributes, parent, namespaces);
    }
}
