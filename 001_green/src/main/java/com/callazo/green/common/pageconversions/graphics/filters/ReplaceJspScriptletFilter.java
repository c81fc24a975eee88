package com.callazo.green.common.pageconversions.graphics.filters;

import com.callazo.green.common.pageconversions.graphics.config.FileContentFilterConfig;

/**
 * Finds <code>&lt;%</code> and <code>%&gt;</code> and replaces with
 * <code>&lt;jsp:scriptlet&gt;</code> and <code>&lt;/jsp:scriptlet&gt;</code> respectively.
 */
public class ReplaceJspScriptletFilter extends ReplaceAllFilter {

    /**
     * First examines the buffer for '<code>&lt;%=</code>' and sets the property
     * <code>jspExpressionFound</code> if found, then performs the replacements.
     * @param contentHolder The input buffer with file contents
     * @param context The FileContentTransformationContext
     * @param chain The filter chain
     * @throws FileFilterException
     */
    @Override
    public void doFilter(StringBuffer contentHolder, IFileContentTransformationContext context, IFileContentFilterChain chain) throws FileFilterException {
        // The check runs before the replacement because afterwards "<%=" has become
        // "<jsp:scriptlet>=" and can no longer be found.
        if (contentHolder.indexOf("<%=") > -1) {
            // The flag is only ever set here, never cleared, so one expression anywhere in the
            // content marks the whole context.
            context.setProperty("jspExpressionFound", true);
        }
        super.doFilter(contentHolder, context, chain);
    }
    /**
     * Sets the patterns and replacements values for replacing JSP scriptlet start and end.
     * Values expected by <code>ReplaceAllFilter</code>
     * @param config  Configuration information needed by the filter
     * @throws FileFilterException
     */
    public void init(FileContentFilterConfig config) throws FileFilterException {
        // Patterns pair by index with replacements, so "<%" maps to the start tag and "%>" to the
        // end tag; both arrays must stay the same length.
        patterns = new String[]{"<%", "%>"};
        replacements = new String[]{"<jsp:scriptlet>", "</jsp:scriptlet>"};
    }
}
