/*
 * Applies each regex in patterns with its same-index replacement over the whole content, in order,
 * so later patterns see earlier results. Subclasses fill both arrays and supply init.
 */
package com.callazo.green.common.pageconversions.graphics.filters;

public abstract class ReplaceAllFilter implements FileContentFilter
{

    String[] patterns = new String[0];
    String[] replacements = new String[0];

    public void destroy()
    {
        patterns = null;
        replacements = null;
    }

    public void doFilter(final StringBuffer content, final IFileContentTransformationContext context, final IFileContentFilterChain chain) throws FileFilterException
    {
        final int replacementCount = replacements.length;
        // Lengths are checked before any change, so a mismatch leaves content untouched.
        if(patterns.length != replacementCount)
            throw new FileFilterException("Pattern/Replacement lists out of sync");


        for(int i = 0; i < replacementCount; i++)
        {
            // replaceAll reads the replacement with regex replacement rules, so a literal $ or
            // backslash must be escaped.
            String replaced = content.toString().replaceAll(patterns[i], replacements[i]);
            content.replace (0, content.length(), replaced) ;

        }
        chain.doFilter(content, context);
    }
}
