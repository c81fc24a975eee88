/*
 * Splits the content at each match of startOfPattern and lets a subclass rewrite each piece
 * through replacePiece when wholePattern matches inside it. It then rejoins the pieces and passes
 * the buffer down the chain. Both patterns must be set before doFilter runs.
 */
package com.callazo.green.common.pageconversions.graphics.filters;

import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractReplaceRepeatedPatternFilter implements FileContentFilter
{

    protected Pattern startOfPattern;
    protected Pattern wholePattern;


    public void destroy()
    {
        startOfPattern = null;
        wholePattern = null;
    }

    public void doFilter(final StringBuffer content, final IFileContentTransformationContext context, final IFileContentFilterChain chain) throws FileFilterException
    {
        Matcher m = startOfPattern.matcher(content);
        // This first find only tests for any match; with none, the content reaches the chain
        // unchanged.
        if(m.find())
        {
            // reset back to the beginning of the content
            m.reset();
            // process!
            String startIndices = "";
            while(m.find())
            {
                startIndices += m.start() +  ",";
            }

            StringTokenizer tokenizer = new StringTokenizer(startIndices, ",");
            int[] startIndexArray = new int[tokenizer.countTokens()];
            int index = 0;
            while(tokenizer.hasMoreTokens())
            {
                startIndexArray[index++] = Integer.parseInt(tokenizer.nextToken());
            }

            String[] pieces = new String[startIndexArray.length];
            // now replace all strings accordingly
            for(int j = 0; j < pieces.length; j++)
            {
                // The first piece begins at 0, so text before the first match stays in it; starts
                // at 2 and 5 in "xxAyyAzz" give the pieces "xxAyy" and "Azz".
                int startPiece = j == 0 ? 0 : startIndexArray[j];
                int endPiece = j == pieces.length - 1 ? content.length() : startIndexArray[j +1];
                pieces[j] = content.substring(startPiece, endPiece);
                m = wholePattern.matcher(pieces[j]);
                if(m.find())
                {
                    // Only the first wholePattern match in a piece is handed over, and the
                    // returned string replaces the whole piece.
                    pieces[j] = replacePiece(m, pieces[j]);
                }
            }

            StringBuffer buffer = new StringBuffer ();
            for(int i = 0; i < pieces.length; i++)
            {
                buffer.append (pieces[i]);
            }

            content.replace(0, content.length(), buffer.toString());
        }

        // pass on to the next filter
        chain. doFilter(content, context) ;
    }
    /**
     * Receives a matcher positioned on a match inside content, which is the piece, and returns the
     * piece's new text.
     */
    protected abstract String replacePiece(final Matcher m, final String content);



}
