package com.callazo.green.common.pageconversions.graphics.filters;

import com.callazo.green.common.pageconversions.graphics.config.FileContentFilterConfig;

public class RemoveFrontPageCommentFilter implements FileContentFilter
{

    String beginFPComment = "<% /* only used while editing with FrontPage %>";
    String endFPComment = "<% */ %>";

    public void destroy()
    {
        beginFPComment = null;
        endFPComment = null;
    }

    public void doFilter(final StringBuffer content, final IFileContentTransformationContext context, final IFileContentFilterChain chain) throws FileFilterException
    {
        int fpCommentStart = content.indexOf(beginFPComment);
        int fpCommentEnd = content.indexOf(endFPComment);

        // A comment carried over from an earlier line that ends before a new one begins is
        // removed up to its end marker first.
        if(context.getProperty (IFileContentTransformationContext.INSIDE_FP_COMMENT) && fpCommentEnd > -1 && fpCommentEnd < fpCommentStart)
        {
            content.replace(0, fpCommentEnd + endFPComment.length (), "");
            fpCommentStart = content.indexOf(beginFPComment);
        }
        // The end marker is searched from the begin marker when one is present,
        // otherwise from the start of the content.
        fpCommentEnd = content.indexOf(endFPComment, fpCommentStart > -1 ? fpCommentStart : 0);

        if(fpCommentStart > -1)
        {
            context.setProperty (IFileContentTransformationContext.FP_GENERATED, true);
            context.setProperty (IFileContentTransformationContext.INSIDE_FP_COMMENT, true);
        }

        // strip whatever lies inside the FrontPage comment
        if(context.getProperty (IFileContentTransformationContext.INSIDE_FP_COMMENT))
        {
            int startReplace = fpCommentStart > -1 ? fpCommentStart : 0;
            // The removed range includes the end marker itself.
            int endReplace = fpCommentEnd > - 1 ? fpCommentEnd + endFPComment.length () : content.length();

            content.replace(startReplace, endReplace, "");
        }

        if(fpCommentEnd > -1)
        {
            context.setProperty (IFileContentTransformationContext.INSIDE_FP_COMMENT, false);
        }

        chain.doFilter (content, context);
    }

    public void init(FileContentFilterConfig config) throws FileFilterException
    {
        // nothing needed
    }
}
