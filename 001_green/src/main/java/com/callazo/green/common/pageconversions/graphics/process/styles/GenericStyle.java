/*
 * Common contract for named styles that carry an output id and an output property map, record
 * combo style ids per part, and can be compared with a base style.
 */
package com.callazo.green.common.pageconversions.graphics.process.styles;

import java.util.Map;

interface GenericStyle {
    public String getName();

    public void setOutputId(String id);
    public String getOutputId();

    public boolean isStyleUsed();

    public void setComboStyle(String part, String styleId);
    public String getComboStyle(String part);

    public Map getOutputPropertyMap();

    public void compareToBase(GenericStyle base);
}
