/*
 * Swaps one header or footer include directive for its XML-syntax equivalent and flags pages whose
 * include is not of a graphics type. init builds both strings from the page-type and include-type
 * parameters. doFilter replaces the first exact occurrence, then passes the buffer on.
 */
package com.callazo.green.common.pageconversions.graphics.filters;

import com.callazo.green.common.pageconversions.graphics.config.FileContentFilterConfig;

import java.util.Enumeration;

public class ReplaceHeaderFooterFilter implements FileContentFilter
{

    /**
     * Set by init when page-type is "graphics" or "standard"; otherwise a replaced include marks
     * the page non-graphics, which makes validate reject it.
     */
    private boolean isGraphicsInclude = false;
    private String include;
    private String replaceString;

    public void destroy()
    {
        include = null;
        replaceString = null;
    }

    public void doFilter(final StringBuffer content, final IFileContentTransformationContext context, final IFileContentFilterChain chain) throws FileFilterException
    {
        // Matching is on exact text, spacing included, and only the first occurrence is replaced.
        int start = content.toString().indexOf(include);
        
        if(start > -1)
        {
            if(!isGraphicsInclude)
                context.setProperty (IFileContentTransformationContext.NON_GRAPHICS, true);
            content.replace (start, start + include.length(), replaceString);
        }

        chain.doFilter(content, context);

    }

    public void init(FileContentFilterConfig config) throws FileFilterException
    {
        String pageType = null;
        String includeType = null;

        Enumeration en = config.getInitParameterNames();
        int count = 0;

        while(en.hasMoreElements())
        {
            String paramKey = (String)en.nextElement();
            if("page-type".equals(paramKey) && pageType == null)
            {
                pageType = config.getInitParameter(paramKey);
                if("graphics".equals(pageType) || "standard".equals(pageType))
                    isGraphicsInclude = true;
                count++;
            }
            else if("include-type".equals(paramKey) && includeType == null)
            {
                includeType = config.getInitParameter(paramKey);
                count++;
            }
        }

        // count rises once per distinct key, so a value below 2 means page-type or include-type is
        // absent.
        if(count < 2)
            throw new FileFilterException("Missing required parameters");

        include = formIncludeString(pageType, includeType);
        replaceString = formReplaceString(pageType, includeType);
    }

    String formIncludeString(final String pageType, final String includeType)
    {
        // For page type graphics and include type header this gives <%@ include
        // file="/_common/lvl5/includes/graphics_header.jsp" %>, which is replaced by the matching
        // jsp:directive.include element.
        return "<%@ include file=\"/_common/lvl5/includes/" + pageType + "_" + includeType + ".jsp\" %>";        
    }

    String formReplaceString(final String pageType, final String includeType)
    {
        return "<jsp:directive.include file=\"/_common/lvl5/includes/" + pageType + "_" + includeType + ".jsp\" />";
    }


    boolean isGraphicsInclude()
    {
        return isGraphicsInclude;
    }

    String getInclude()
    {
        return include;
    }

    String getReplaceString()
    {
        return replaceString;
    }


}
