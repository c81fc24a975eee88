package com.callazo.green.common.pageconversions.graphics.filters;

import com.callazo.green.common.pageconversions.graphics.config.FileContentFilterConfig;

import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Removes the text between jsp comment open and close markers; MULTILINE_PATTERN carries an open
 * comment from one call to the next.
 */
public class RemoveRepeatedPatternFilter implements FileContentFilter
{

    private Pattern startOfPattern = null;
    private Pattern endOfPattern = null;
    /**
     * When an unmatched close marker appears, this text before it is treated as an extra opener.
     */
    private String commonFailure = "</a><%*/%>";


    public void doFilter(final StringBuffer content, final IFileContentTransformationContext context, final IFileContentFilterChain chain) throws FileFilterException
    {
        Matcher starts = startOfPattern.matcher(content);
        Matcher ends = endOfPattern.matcher(content);
        int[] startsIndices = computeIndices (starts, true);
        int[] endsIndices = computeIndices(ends, false);
        // merge the two
        final int totalIndices = startsIndices.length + endsIndices.length;
        // A comment is still open from an earlier call and nothing here closes it, so all of this
        // content is inside it.
        if(context.getProperty(IFileContentTransformationContext.MULTILINE_PATTERN) && endsIndices.length == 0)
        {
            // still inside a comment opened earlier with no end here, so drop everything
            content.replace (0, content.length(), "") ;
        }
        else if(totalIndices > 0)
        {
            int startsPos = 0;
            int endsPos = 0;

            int[] allIndices = new int[totalIndices];
            boolean[] isIndexEnd = new boolean[totalIndices];
    
            // Merges the two sorted offset lists into one ordered list; on equal offsets the end
            // is taken first.
            for(int i = 0; i < totalIndices; i++)
            {

                int start = -1;
                int end = -1;
                if(startsPos < startsIndices.length)
                    start = startsIndices[startsPos];
                if(endsPos < endsIndices.length)
                    end = endsIndices[endsPos];

                // we've exhausted the starts
                if(start == -1)
                {
                    // Ends are recorded as match end offsets, so cutting up to them removes the
                    // close marker too.
                    allIndices[i] = end;
                    endsPos++;
                    isIndexEnd[i] = true;
                }
                // we've exhausted the ends
                else if(end == -1)
                {
                    allIndices[i] = start;
                    startsPos++;
                    isIndexEnd[i] = false;
                }
                else if(end <= start)
                {
                    allIndices[i] = end;
                    endsPos++;
                    isIndexEnd[i] = true;
                }
                else
                {
                    allIndices[i] = start;
                    startsPos++;
                    isIndexEnd[i] = false;
                }
            }


            int lastEnd = 0;
            // verify that this list of begins and ends matches. If it doesn't match, it's because
            // the jsp comment is overlapping with the pattern
            for(int j = 0; j < allIndices.length; j++)
            {
                // Walks the markers in order, tracking whether a comment is open.
                if(isIndexEnd[j])
                {
                    // if we were in another comment, then this is ok since it's already balanced
                    if(context.getProperty(IFileContentTransformationContext.MULTILINE_PATTERN))
                    {
                         context.setProperty (IFileContentTransformationContext.MULTILINE_PATTERN, false);
                         lastEnd = allIndices[j];
                    }
                    else
                    {
                        int commonFailureIndex = content.indexOf (commonFailure, lastEnd);
                        // The failure text must lie between the previous close and this close;
                        // otherwise the content cannot be balanced and filtering stops with an
                        // exception.
                        if(commonFailureIndex < allIndices[j] && commonFailureIndex > -1)
                        {
                            // insert the common failure into our list
                            // we're only expecting to have to insert one
                            int[] tempIndices = new int[allIndices.length + 1];
                            boolean[] tempIsEnds = new boolean[allIndices.length + 1];
                            for(int k = 0; k < tempIndices.length; k++)
                            {
                                if(k < j)
                                {
                                    tempIndices[k] = allIndices[k];
                                    tempIsEnds[k] = isIndexEnd[k];
                                }
                                else if(k == j)
                                {
                                    tempIndices[k] = commonFailureIndex;
                                    tempIsEnds[k] = false; // the common failure opens a comment
                                }
                                else
                                {
                                    tempIndices[k] = allIndices[k - 1];
                                    tempIsEnds[k] = isIndexEnd[k - 1];
                                }
                            }

                            // reset the lists
                            allIndices = tempIndices;
                            isIndexEnd = tempIsEnds;

                            // "increment to the next item"
                            // can't use the k because we might "nest" common failures
                            j++;
                            lastEnd = allIndices[j];
                        }
                        else
                        {
                            throw new FileFilterException ("Found unmatched end comment but didn't find the common failure. Content=" + content);
                        }
                    }
                }
                else
                {
                    // Several openers in a row just keep the flag set; they are not counted.
                    context.setProperty (IFileContentTransformationContext.MULTILINE_PATTERN, true);
                }
            }

            int newEnd = content.length();
            // Cuts from the back so earlier offsets stay valid while later text is removed.
            for(int j = allIndices.length - 1; j >= 0; j--)
            {
                int index = allIndices[j];
                boolean isEnd = isIndexEnd[j];

                // if we want to remove the start, then we should start the replace at a smaller index
                if(!isEnd)
                {
                    // Removes from an opener to the following close or to the end of the content;
                    // e.g. opener 5 and close end 12 remove 5-12.
                    content.replace(index, newEnd, "");
                    newEnd = index;
                }
                else
                {
                    newEnd = index;
                    // handle specially if it's the first item because there won't "be a next index";
                    // effectively the start will always be 0
                    if(j == 0)
                    {
                        // A close before any opener means the comment began earlier, so everything
                        // from 0 is removed.
                        content.replace(0, newEnd, "");
                    }
                }
            }

        }
        // pass on to the next filter
        chain.doFilter(content, context);
    }

    /**
     * Returns every match start (or end if useStart is false) in order, or an empty array if none.
     */
    private int[] computeIndices(final Matcher m, final boolean useStart)
    {
        int[] indexArray = new int[0];

        if(m.find())
        {
            // reset back to the beginning of the content
            m.reset();
            // process!
            String startIndices = "";
            while(m.find())
            {
                startIndices += (useStart ? m.start() : m.end()) +  ",";
            }

            StringTokenizer tokenizer = new StringTokenizer(startIndices, ",");
            indexArray = new int[tokenizer.countTokens()];
            int index = 0;
            while(tokenizer.hasMoreTokens())
            {
                indexArray[index++] = Integer.parseInt(tokenizer.nextToken());
            }
        }
        return indexArray;
    }


    public void destroy()
    {
        startOfPattern = null;
        endOfPattern = null;
        commonFailure = null;
    }

    public void init(FileContentFilterConfig config) throws FileFilterException
    {
        // the configuration is not used; the jsp comment patterns are fixed
        startOfPattern = Pattern.compile ("<%[ ]*/\\*[ ]*%>");
        endOfPattern = Pattern.compile ("<%[ ]*\\*/[ ]*%>");
    }
}
