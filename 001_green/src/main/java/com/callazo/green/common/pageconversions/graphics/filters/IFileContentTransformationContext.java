package com.callazo.green.common.pageconversions.graphics.filters;

import com.callazo.green.common.CJException;

/**
 * Encapsulates information about the state of the page for the purposes of determining
 * which filters need to be ran and when it is safe to edit the page.
 *
 */
public interface IFileContentTransformationContext
{

    /**
     * Names accepted by getProperty and setProperty; any other name reads as false and is ignored
     * on set.
     */
    public static final String MULTILINE_PATTERN = "multilinePattern";
    public static final String INSIDE_FP_COMMENT = "insideFpComment";
    public static final String FP_GENERATED = "fpGenerated";
    public static final String NON_GRAPHICS = "nonGraphicsPage";
    public static final String JSP_EXPRESSION_FOUND = "jspExpressionFound";

    public boolean getProperty(final String propertyName);

    public void setProperty(final String propertyName, boolean value);

    public void validate() throws CJException;
    
}
