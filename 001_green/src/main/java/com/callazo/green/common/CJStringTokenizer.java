package com.callazo.green.common;

/**
 *
 * String tokenizer with support for multiple character
 * token delimeters
 *
 */
public class CJStringTokenizer
{

    private String stringOfTokens = null;
    private String currentTokenDelimeter = null;
    private String remainingStringOfTokens = null;
    private int nextTokenIndex = 0;
    /**
     * tokenIndex is where the last returned token started, or the string length once no delimiter
     * remains. nextTokenIndex is where the next search starts.
     */
    private int tokenIndex = 0;

    public CJStringTokenizer(String stringOfTokens, String tokenDelimeter)
    {
        this.stringOfTokens = stringOfTokens;
        this.remainingStringOfTokens = this.stringOfTokens;
        this.currentTokenDelimeter = tokenDelimeter;
    }

    /**
     * Returns the next token from the string of tokens based on the current
     * tokenDelimeter for this CJStringTokenizer instance.
     *
     * @return The next token in the string of tokens for this CJStringTokenizer
     * instance.
     */
    public String nextToken()
    {
        return nextToken(this.currentTokenDelimeter);
    }

    /**
     * Returns the next token from the string of tokens based on the specified
     * tokenDelimeter for this CJStringTokenizer instance.
     *
     * @param tokenDelimeter The user defined string delimeter for finding the
     * next token.
     * @return The next token in the string of tokens for this CJStringTokenizer
     * instance.
     */
    public String nextToken(String tokenDelimeter)
    {
        // With no delimiter ahead, "" is returned, so the text after the last delimiter is never
        // returned as a token.
        String nextToken = "";
        // The delimiter passed here becomes the one used by later no-argument calls.
        this.currentTokenDelimeter = tokenDelimeter;
        if (hasMoreTokens())
        {
            int endOfToken = stringOfTokens.indexOf(tokenDelimeter, nextTokenIndex);
            if (endOfToken != -1)
            {
                nextToken = stringOfTokens.substring(nextTokenIndex, endOfToken);
                this.tokenIndex = nextTokenIndex;
                // For example, "ab#(cd" with "#(" returns "ab" with tokenIndex 0, and the next
                // search starts at 0 + 2 + 2 = 4.
                nextTokenIndex = tokenIndex + nextToken.length() + tokenDelimeter.length();
            }
            else
            {
                //no further tokenDelimeter: end tokenizing and return ""
                this.tokenIndex = stringOfTokens.length();
            }
        }
        return nextToken;
    }

    /**
     * Returns true if the string of tokens contains another token given the
     * current tokenizer settings for this CJStringTokenizer instance.
     *
     * @return true if this CJStringTokenizer has more tokens, otherwise false.
     */
    public boolean hasMoreTokens()
    {
        // The string counts as exhausted one character before its end, so a one-character string
        // has no tokens. An empty or null string never has any. Setting tokenIndex to the length
        // when no delimiter is found is what ends caller loops.
        return (stringOfTokens != null && stringOfTokens.length() > 0 && (stringOfTokens.length() - 1 > this.tokenIndex));
    }

    /**
     * Utility method to return the string of tokens for this CJStringTokenizer
     * instance.
     *
     * @return The string of tokens for this CJStringTokenizer instance.
     */
    public String getStringOfTokens()
    {
        return this.stringOfTokens;
    }

    /**
     * Utility method to return the current token index location in the string
     * of tokens.
     * @return The current token index.
     */
    public int getTokenIndex()
    {
        return tokenIndex;
    }

    /**
     * Splits the passed in String around the provided String splitter.
     * The retval of this method will always contain exactly two String
     * objects, the first of which is the string from the start of source
     * to up to, but not including, the first instance of the splitter
     * string provided.  The second one is from the end of the splitter
     * string to the end of source.  If the splitter is not found, then
     * the first string is source and the second one is the empty string.
     *
     * @param source A String to split in two around splitter
     * @param splitter A String around which to split source
     * @return A String[] containing the two parts of source, split at
     * the index of splitter.
     */
    public static String[] split(final String source, final String splitter)
    {
        String[] retval = new String[2];
        // An empty splitter matches at index 0, giving "" and the whole source.
        final int splitterPos = source.indexOf(splitter);
        if (splitterPos == -1)
        {
            retval[0] = source;
            retval[1] = "";
        }
        else
        {
            retval[0] = source.substring(0, splitterPos);
            // For example, split("a=b", "=") gives "a" and "b", and split("a=", "=") gives "a" and
            // "".
            if (splitterPos + splitter.length() >= source.length())
            {
                retval[1] = "";
            }
            else
            {
                retval[1] = source.substring(splitterPos + splitter.length());
            }
        }
        return retval;
    }

    /**
     * Modifies the source String changing the first occurrence of
     * replaceWhat to replaceWith.  A new string is then constructed
     * with this change and returned from this method.  The source
     * String remains unchanged.
     *
     * @param source The String in which to replace the first
     *               occurrence of the string replaceWhat.
     * @param replaceWhat The string to replace with replaceWith.
     * @param replaceWith This string will replace the first occurrence of
     *                    the string replaceWhat in source.
     * @return A String object containing source with the first occurrence
     *         of replaceWhat replaced with replaceWith, or source with
     *         no changes if replaceWhat is not found.
     */
    public static String replaceFirstOccurence(String source,
                                               final String replaceWhat,
                                               final String replaceWith)
    {
        // An empty replaceWhat matches at index 0, so replaceWith is inserted at the front.
        final int indexOfReplaceWhat = source.indexOf(replaceWhat);
        if (indexOfReplaceWhat == -1)
        {
            return source;
        }
        final StringBuffer buffer = new StringBuffer(source);
        buffer.replace(indexOfReplaceWhat,
                indexOfReplaceWhat + replaceWhat.length(),
                replaceWith);
        return buffer.toString();
    }

    /**
     * Replaces every occurrence in the buffer in place and returns how many replacements were
     * made.
     */
    public static int replaceSubstringOccurences(final StringBuffer sourceStr,
                                                 final String templateStr,
                                                 final String replacementStr)
    {
        int nextReplaceAtStartingIndex = 0;
        int numberOfReplacements = 0;

        // The empty-template check prevents an endless loop, since an empty string matches at
        // every index.
        while (templateStr.length() > 0
                && (nextReplaceAtStartingIndex = sourceStr.indexOf(templateStr, nextReplaceAtStartingIndex)) != -1)
        {
            sourceStr.replace(nextReplaceAtStartingIndex, nextReplaceAtStartingIndex + templateStr.length(),
                    replacementStr);
            // Searching resumes after the inserted text, so a replacement that contains the
            // template is not replaced again. For example, "aa" with "a" -> "aa" gives "aaaa" and
            // a count of 2.
            nextReplaceAtStartingIndex += replacementStr.length();
            numberOfReplacements++;
        }

        return numberOfReplacements;
    }

    public static void test()
    {
        CJStringTokenizer cjst1 = new CJStringTokenizer("fffafsd#(XXX)#fffafsd#(BBB)#fffafsd#(CCC)#fffafsd#(DDD)#fffafsd#(EEE)#fffafsd#(FFF)#", "#(");

        System.out.println("Test2:(#");
        while (cjst1.hasMoreTokens())
        {
            // Each pass skips to just after "#(" and then reads up to ")#". This prints XXX, BBB
            // and the rest with their start indexes, the first being 9.
            cjst1.nextToken("#(");
            final String token = cjst1.nextToken(")#");
            if (token.length() > 0)
            {
                String targetToken = token;
                System.out.println("token = " + targetToken + " at position " + cjst1.getTokenIndex());
            }

        }
    }
}
