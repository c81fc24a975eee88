/*
 * Describes one report field by value, implied flag, class name and formatter, plus an XPath set
 * after construction. Its name is always the value it was given. The class name, compared ignoring
 * case, marks the field as constant, resource or span list.
 */
package com.callazo.green.report.layout;

import org.jdom.xpath.XPath;

public class Field {
    public static String Constant = "constant";
    public static String Resource = "resource";
    public static String SpanList = "spanlist";
    String name;
    String value;
    boolean implied;
    String className;
    String formatter;
    XPath fieldXpath = null;

    public Field(String value, boolean implied, String className, String formatter) {
        this.name = value;
        this.value = value;
        this.implied = implied;
        this.className = className;
        this.formatter = formatter;
    }

    /**
     * Only fields that are neither implied, constant nor resource go into the query; isConstant
     * and isResource read className directly, so a null class name throws there, while isASpanList
     * returns false for it.
     */
    public boolean includeInQuery() {
        return (!isImplied() && (!isConstant()) && (!isResource()));
    }

    public String getName() {
        return name;
    }

    public boolean isImplied() {
        return implied;
    }

    public String getClassName() {
        return className;
    }

    public boolean isConstant() {
        return className.equalsIgnoreCase(Constant);
    }

    public boolean isResource() {
        return className.equalsIgnoreCase(Resource);
    }

    public String getValue() {
        return value;
    }

    public XPath getFieldXpath() {
        return fieldXpath;
    }

    public void setFieldXpath(XPath fieldXpath) {
        this.fieldXpath = fieldXpath;
    }

    public boolean isASpanList() {
        return (className != null) ? className.equalsIgnoreCase(SpanList) : false;
    }
}
