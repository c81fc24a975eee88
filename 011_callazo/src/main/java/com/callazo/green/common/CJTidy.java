/*
 * Rewrites loosely written HTML into a copy in which unquoted attribute values are wrapped in
 * double quotes, and a "</font>" is put before a "</td>" that directly follows "> ". toXhtml
 * copies the input one character at a time; on each '<' an inner loop copies the tag up to its
 * '>', tracking whether it is inside a quoted or an unquoted value. Any lookahead or lookbehind
 * past either end of the input ends the copy, and the buffer built so far is returned. main runs
 * the method on a sample table and prints the result.
 */
package com.callazo.green.common;

/**
 * Converts simple ill-formed HTML into well-formed XHTML.
 */
public class CJTidy
{
    /** Do Nothing */
     private CJTidy()   {  } 

    /**
     * Potentially Cleans up the ill-formed HTML and returns a well-formed XHTML buffer
     * for the given input HTML.
     *
     * @param sourceHtmlBuffer - The input source buffer, which contains malformed/ill-formed
     *                           HTML.
     * @return a well-formed XHTML buffer for the given input HTML.
     */
     public static StringBuffer toXhtml (StringBuffer sourceHtmlBuffer)
     {
         // Starting capacity only; the StringBuffer grows as needed, so inputs longer than 2048
         // characters are still copied whole.
         StringBuffer wellFormedXhtml = new StringBuffer(2048);
         // True between the '=' of an unquoted value and its last character, while the closing
         // quote is still owed.
         boolean paramFound;
         // The quote character of the value being copied, or 0 when outside a quoted value; values
         // already quoted in the input are copied unchanged.
         char quoteChar;

         // The lookups at i-2, i-1, i+1..i+3 and the inner loop's search for '>' can run off
         // either end, for example "<b" at the end of the input; the catch blocks below end the
         // work there, keeping everything appended so far.
         try {
             // The inner loop advances i up to the tag's '>', so this outer loop only sees text
             // between tags and each tag's opening '<'.
             for (int i = 0; i < sourceHtmlBuffer.length(); i++) {

                 // copy the current character
                 wellFormedXhtml.append(sourceHtmlBuffer.charAt(i));

                 // start of a tag
                 if (sourceHtmlBuffer.charAt(i) == '<')
                 {
                     // handle </td>
                     // If we had found </td> and it didn't have a </font> before
                     if ((sourceHtmlBuffer.charAt(i + 1) == '/') &&
                         (sourceHtmlBuffer.charAt(i + 2) == 't') &&
                         (sourceHtmlBuffer.charAt(i + 3) == 'd') &&
                         (sourceHtmlBuffer.charAt(i - 1) == ' ') &&
                         (sourceHtmlBuffer.charAt(i - 2) == '>'))
                     {
                         // Add the font end
                         wellFormedXhtml.append("/font><");
                     }

                     // Loop until we hit the ending bracket of the html tag
                     paramFound = false ;
                     // Reset on each tag so that state from the previous tag cannot carry over.
                     quoteChar = 0;
                     // Example for "<td colspan=2>": 't','d',' ','c'...'n' are copied; '=' is
                     // followed by '2', so an opening quote is added; '2' is followed by '>', so a
                     // closing quote is added; the loop stops at '>', giving <td colspan="2">.
                     for (++i; sourceHtmlBuffer.charAt(i) != '>'; i++)  // +1 to skip over '<' char
                     {
                         // Copy current character
                         wellFormedXhtml.append(sourceHtmlBuffer.charAt(i));

                         // Are we inside a quoted parameter value?
                         if (quoteChar != 0)
                         {
                             // Only the same quote character closes the value, so a ' inside "..."
                             // is copied as text.
                             if (sourceHtmlBuffer.charAt(i) == quoteChar) quoteChar = 0;
                         }
                         else if (!paramFound &&
                             ((sourceHtmlBuffer.charAt(i) == '"') || (sourceHtmlBuffer.charAt(i) == '\'')))
                         {
                             // A quote seen while no unquoted value is open starts a quoted value,
                             // which suppresses the '=' rule until it closes.
                             quoteChar = sourceHtmlBuffer.charAt(i);
                         }
                         // Did we enter an unquoted parameter value?
                         else if (!paramFound && (sourceHtmlBuffer.charAt(i) == '=') &&
                             (sourceHtmlBuffer.charAt(i+1) != '"') &&
                             (sourceHtmlBuffer.charAt(i+1) != '\''))
                         {
                             // Remember
                             paramFound = true;

                             // Add open quote for parameter
                             wellFormedXhtml.append('"');
                         }
                         // Did we exit the parameter value?
                         else if (paramFound &&
                             (Character.isWhitespace(sourceHtmlBuffer.charAt(i+1)) || (sourceHtmlBuffer.charAt(i+1) == '>')))
                         {
                             // Add close quote for parameter
                             wellFormedXhtml.append('"');
                             // Cleared so that a later attribute in the same tag, for example
                             // "bgcolor=#FFFFFF" after "width=76", is quoted again.
                             paramFound = false;
                         }

                     } // End for loop

                     // Copy the last '>' character. It is already bumped in loop.
                     wellFormedXhtml.append(sourceHtmlBuffer.charAt(i));
                 } // END If
             }
         } catch (StringIndexOutOfBoundsException excp) { /* do nothing - stop at the end of the input */ }
           catch (IndexOutOfBoundsException excp)  { /* do nothing - for the incorrect html */ }
           catch (Exception excp) { /* should not happen ! */ }

         // Never null: when the input ends mid-tag or an index check fails, the partial result is
         // returned.
         return wellFormedXhtml;
     }

    

    /**
     * Prints the converted sample; nothing is compared, so the output must be read by eye.
     */
    public static void main(String args[]) throws Exception
    {
        StringBuffer testSbuf = new StringBuffer("<table border=1><tr><td colspan=2>Row1-col1 and 2</td><td>Row1-col3</td></tr><tr><td>Row2-col1</td><td>Row2-col2</td><td>Row2-col3</td></tr><tr><td>Row3-col1</td><td>Row3-col2</td><td>Row3-col3</td></tr><tr><td></td><td></td><td border=1></td></tr></table>");
        // Each cell holds unquoted attributes and a font tag; cells written as "<font ...> </td>"
        // exercise the rule that adds the closing font tag, while cells ending "</font></td>" do
        // not match it, because the character before '<' is not a space.
        StringBuffer testSbuf1 = new StringBuffer("<table border=\"1\"><tr><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10>Header1</font></td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10>Header2</font></td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10>Header3</font></td></tr><tr><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10>1</font></td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10> </td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10>3</font></td></tr><tr><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10> </td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10>2</font></td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10> </td></tr><tr><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10>4</font></td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10> </td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10>5</font></td></tr><tr><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10> </td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10>6</font></td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10> </td></tr><tr><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10>7</font></td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10> </td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10>8</font></td></tr><tr><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10> </td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10>9</font></td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10> </td></tr><tr><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10>10</font></td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10> </td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10>11</font></td></tr><tr><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10> </td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10>12</font></td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10> </td></tr><tr><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10>13</font></td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10> </td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10>14</font></td></tr><tr><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10> </td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10>15</font></td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10> </td></tr><tr><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10>16</font></td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10> </td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10>17</font></td></tr><tr><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10> </td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10>18</font></td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10> </td></tr><tr><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10>19</font></td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10> </td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10>20</font></td></tr><tr><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10> </td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10>21</font></td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10> </td></tr><tr><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10> </td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10> </td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10> </td></tr><tr><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10> </td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10> </td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10> </td></tr><tr><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10> </td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10> </td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10> </td></tr><tr><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10> </td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10> </td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10> </td></tr><tr><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10> </td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10> </td><td width=76 bgcolor=#FFFFFF><font color=#000000 size=2 point-size=10> </td></tr></table>");
        try
        {
            // toXhtml catches its own index exceptions, so an exception reaching here would come
            // from another source.
            StringBuffer retVal = toXhtml( testSbuf1 );
            System.out.println(retVal.toString());
        }
        catch (Exception excp)
        {
            // Passed on unchanged, so main stops with the original exception.
            throw excp;
        }
      }
}
