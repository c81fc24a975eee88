/*
 * Creates output elements in the default CJV namespace, looks up children in it, and issues
 * sequential ids per type.
 */
package com.callazo.green.common.pageconversions.graphics.jdom;

import java.text.DecimalFormat;
import java.util.HashMap;

import org.jdom.Element;
import org.jdom.Namespace;

public class OutputElementUtilities {
    private static final DecimalFormat fourIntegralFormat = new DecimalFormat("0000");
    private static final HashMap idMap = new HashMap();

    public static final Namespace CJV = Namespace.getNamespace("", "http://www.callazo.com/cjv2.0");

    /**
     * One counter per type lives in a static map, so ids keep counting across calls and
     * conversions. Example: the first two calls with "rect" give "rect0000" and "rect0001"; past
     * 9999 the number grows to five digits, since "0000" only sets a minimum width.
     */
    public static String generateId(String type) {
        int[] id;
        if (idMap.containsKey(type))
            id = (int[]) idMap.get(type);
        else
            id = new int[1];
        int idIndex = id[0]++;

        idMap.put(type, id);
        return new StringBuffer(type).append(fourIntegralFormat.format(idIndex)).toString();
    }

    public static Element generateCjvElement(final String name) {
        return new Element(name, CJV);
    }

    public static Element getOutputChild(final Element parent, final String childName) {
        return parent.getChild(childName, CJV);
    }

}
