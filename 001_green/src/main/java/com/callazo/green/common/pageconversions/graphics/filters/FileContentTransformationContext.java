/*
 * Stores five flags that filters set while scanning a page and that validate checks afterward.
 * getProperty and setProperty reach the flags through the name constants of
 * IFileContentTransformationContext, so filters need only the interface.
 */
package com.callazo.green.common.pageconversions.graphics.filters;

import com.callazo.green.common.CJException;
import com.callazo.green.common.pageconversions.graphics.CJNotFPJSPException;

/**
 * A tracker for information needed across the filter chain. Encapsulates properties and provides
 * convenience getter/setters.
 *
 */
public class FileContentTransformationContext implements IFileContentTransformationContext
{
    /**
     * True while a jsp comment opened in earlier content has not yet been closed.
     */
    private boolean insideMultilinePattern = false;
    private boolean insideFPComment = false;
    /**
     * Set by a filter once a FrontPage begin marker is found; validate rejects the page unless it
     * is true.
     */
    private boolean fpGeneratedJsp = false;
    /**
     * Set when a header or footer include whose page type is neither graphics nor standard is
     * replaced.
     */
    private boolean isNonGraphicsPage = false;
    private boolean foundJspExpression = false;

    public boolean isInsideMultilinePattern()
    {
        return insideMultilinePattern;
    }

    public void setInsideMultilinePattern(final boolean insideMultilinePattern)
    {
        this.insideMultilinePattern = insideMultilinePattern;
    }

    public boolean isInsideFPComment()
    {
        return insideFPComment;
    }

    public void setInsideFPComment(final boolean insideFPComment)
    {
        this.insideFPComment = insideFPComment;
    }

    public boolean isFpGeneratedJsp()
    {
        return fpGeneratedJsp;
    }

    public void setFpGeneratedJsp(final boolean fpGeneratedJsp)
    {
        this.fpGeneratedJsp = fpGeneratedJsp;
    }

    public boolean isNonGraphicsPage()
    {
        return isNonGraphicsPage;
    }

    public void setNonGraphicsPage(final boolean nonGraphicsPage)
    {
        isNonGraphicsPage = nonGraphicsPage;
    }

    public boolean hasFoundJspExpression()
    {
        return foundJspExpression;
    }

    public void setFoundJspExpression(final boolean foundJspExpression)
    {
        this.foundJspExpression = foundJspExpression;
    }

    /**
     * An unknown name reads as false rather than failing.
     */
    public boolean getProperty(final String propertyName)
    {
        if(JSP_EXPRESSION_FOUND.equals(propertyName))
            return hasFoundJspExpression();
        else if (NON_GRAPHICS.equals(propertyName))
            return isNonGraphicsPage();
        else if (FP_GENERATED.equals(propertyName))
            return isFpGeneratedJsp();
        else if (INSIDE_FP_COMMENT.equals(propertyName))
            return isInsideFPComment();
        else if (MULTILINE_PATTERN.equals(propertyName))
            return isInsideMultilinePattern();
        else
            return false;
    }

    /**
     * An unknown name is ignored, so a misspelled constant sets nothing.
     */
    public void setProperty(final String propertyName, boolean value)
    {
        if(JSP_EXPRESSION_FOUND.equals(propertyName))
            setFoundJspExpression(value);
        else if (NON_GRAPHICS.equals(propertyName))
            setNonGraphicsPage(value);
        else if (FP_GENERATED.equals(propertyName))
            setFpGeneratedJsp(value);
        else if (INSIDE_FP_COMMENT.equals(propertyName))
            setInsideFPComment(value);
        else if (MULTILINE_PATTERN.equals(propertyName))
            setInsideMultilinePattern(value);
    }

    /**
     * Checks run in this order, so a page that is not FrontPage-generated and also holds a jsp
     * expression reports CJNotFPJSPException. Passing needs fpGenerated true and nonGraphicsPage,
     * jspExpressionFound and multilinePattern false; insideFpComment is not checked.
     */
    public void validate() throws CJException
    {
        if(!isFpGeneratedJsp())
           throw new CJNotFPJSPException();
        if(isNonGraphicsPage())
           throw new CJNotFPJSPException();
        if(hasFoundJspExpression())
            throw new CJException("found jsp expression");
        if(isInsideMultilinePattern())
            throw new CJException("found a beginning jsp comment scriptlet without a matched end");
    }
}
