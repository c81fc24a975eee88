/*
 * Holds one keyword definition parsed from an XML element's attributes, and maps numeric type
 * codes to names, where a code is an index into keywordTypeNames.
 */
package com.callazo.green.xeikon;

import org.jdom.Element;

/**
 * Class that defines a lightweight representation of a keyword
 *
 */
public class KeywordDef {
    /**
     * The array index is the type code, so "Int" is 1 and "Bit" is 11.
     */
    public static final String[] keywordTypeNames = {"Type0", "Int", "Byte", "Float", "Text", "PText", "Enum", "Type7", "Type8", "Type9", "Bits", "Bit"};

    public String name;
    public int type;
    public int offset;
    public int size;
    public boolean invert;

    /**
     * name is null when the attribute is absent. A missing or non-numeric type, offset or size
     * makes Integer.parseInt throw NumberFormatException. invert is true only for the exact text
     * "true".
     */
    public KeywordDef(Element e) {
        name = e.getAttributeValue("name");
        type = Integer.parseInt(e.getAttributeValue("type"));
        offset = Integer.parseInt(e.getAttributeValue("offset"));
        size = Integer.parseInt(e.getAttributeValue("size"));
        invert = JDOMHelper.getOptionalBooleanAtrribute(e, "invert", false);
    }

    public String getTypeName() {
        return getTypeName(type);
    }

    /**
     * An unmatched name returns 0, the same code as "Type0".
     */
    public static int getTypeNumber(String name) {
        for (int i = 0; i < keywordTypeNames.length; i++) {
            if (keywordTypeNames[i].equals(name))
                return i;
        }
        return 0;
    }

    public static String getTypeName(String type) {
        return getTypeName(Integer.parseInt(type));
    }

    /**
     * Code 0 falls outside the accepted range, so it gives "Unknown0" rather than "Type0". Code 12
     * gives "Unknown12".
     */
    public static String getTypeName(int type) {
        if (type > 0 && type < keywordTypeNames.length)
            return keywordTypeNames[type];
        else
            return "Unknown" + type;
    }

    @Override
    public String toString() {
        return name;
    }
}
