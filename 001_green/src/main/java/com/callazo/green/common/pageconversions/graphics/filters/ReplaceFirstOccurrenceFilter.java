/*
 * Replaces the first match of a configured regex with a configured replacement, then passes the
 * buffer on. init must run first: it requires a pattern parameter and defaults the replacement to
 * the empty string.
 */
package com.callazo.green.common.pageconversions.graphics.filters;

import com.callazo.green.common.pageconversions.graphics.config.FileContentFilterConfig;

import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplaceFirstOccurrenceFilter implements FileContentFilter
{

    private Pattern pattern;
    private String replaceString;

    public void destroy()
    {
        pattern = null;
        replaceString = null;
    }

    public void doFilter(final StringBuffer content, final IFileContentTransformationContext context, final IFileContentFilterChain chain) throws FileFilterException
    {

        Matcher m = pattern.matcher(content);

        // With no match the buffer is left as it is; for pattern "a+" and replacement "b", "xaay
        // aa" becomes "xby aa".
        if(m.find())
        {
            // replaceFirst resolves $n group references in replaceString.
            String replaced = m.replaceFirst(replaceString);
            content.replace (0, content.length(), replaced);
        }

        chain.doFilter(content, context);
    }

    public void init(FileContentFilterConfig config) throws FileFilterException
    {

        Enumeration en = config.getInitParameterNames();
        int count = 0;

        while(en.hasMoreElements())
        {
            String paramKey = (String)en.nextElement();
            // Only the first pattern key counts; count records whether a pattern was found, since
            // the replacement is optional.
            if("pattern".equals(paramKey) && pattern == null)
            {
                pattern = Pattern.compile (config.getInitParameter(paramKey));
                count++;
            }
            else if("replacement".equals(paramKey) && replaceString == null)
            {
                replaceString = config.getInitParameter(paramKey);
            }
        }

        if(count < 1)
            throw new FileFilterException("Missing required parameters");

        if(replaceString == null)
            replaceString = "";

    }


    Pattern getPattern()
    {
        return pattern;
    }

    String getReplaceString()
    {
        return replaceString;
    }


}
