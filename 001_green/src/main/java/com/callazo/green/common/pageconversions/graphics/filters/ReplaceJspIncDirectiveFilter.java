package com.callazo.green.common.pageconversions.graphics.filters;

import com.callazo.green.common.pageconversions.graphics.config.FileContentFilterConfig;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds <code>&lt;%@ include file=""%&gt;</code> directives and replaces them with
 * the XML form <code>&lt;jsp:directive.include file="" /&gt;</code>.
 */
public class ReplaceJspIncDirectiveFilter extends AbstractReplaceRepeatedPatternFilter {

    /**
     * Sets the start pattern and the whole pattern used to find JSP include directives.
     * @param config  Configuration information needed by the filter
     * @throws FileFilterException
     */
    public void init(FileContentFilterConfig config) throws FileFilterException {
        startOfPattern = Pattern.compile("<%@[ ]*include[ ]*file[ ]*=");
        // The quoted part excludes quote characters, so with two quoted values on one line the
        // match ends at the closing quote of the first directive.
        wholePattern = Pattern.compile("<%@[ ]*include[ ]*file[ ]*=[ ]*\"[^\"]*\"[ ]*%>");
    }

    @Override
    protected String replacePiece(Matcher m, String piece) {
        int start = m.start();
        // Searching from the match start skips any quote that appears earlier in the piece, so the
        // file value is taken from this directive.
        int fileStart = piece.indexOf("\"", start);
        int fileEnd = piece.indexOf("\"", fileStart +1);
        String page = piece.substring(fileStart+1, fileEnd);

        String directiveInclude = "<jsp:directive.include file=\""+ page +"\" />";
        // replaceFirst reuses the pattern text as a regex, so only the first directive in the
        // piece is rewritten per call.
        return piece.replaceFirst(wholePattern.pattern(), directiveInclude);

    }
}
