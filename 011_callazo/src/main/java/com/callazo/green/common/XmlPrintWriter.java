package com.callazo.green.common;

import java.io.BufferedWriter;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * An XML output stream with support for automatic line breaks to try to keep
 * line length less than some given maximum length.
 */
public class XmlPrintWriter extends PrintWriter
{
    /**
     * Characters written since the last println; ensure compares it against maxLineLength.
     */
    private int lineLength = 0;
    private int maxLineLength;
    private char[]  oneChar;

    /**
     * Creates an XML output stream wrapping the given writer and having a
     * target maximum line length of <code>maxLineLength</code>.
     */
    public XmlPrintWriter(Writer out, int maxLineLength)
    {
        // Output is buffered, so nothing reaches the wrapped writer until flush or close.
        super(new BufferedWriter(out));
        this.maxLineLength = maxLineLength;
        // Reused by print(char) to avoid allocating an array per character; this makes the writer
        // unsafe for concurrent use.
        oneChar = new char[1];
    }

    /**
     * @see java.io.PrintWriter#write(int)
     */
    public void write(int c)
    {
        // Every write overload adds to lineLength, including characters that are themselves line
        // breaks, so an embedded newline does not reset the count.
        lineLength ++;
        super.write(c);
    }

    /**
     * @see java.io.PrintWriter#write(char[])
     */
    public void write(char[] c)
    {
        lineLength += c.length;
        super.write(c, 0, c.length);
    }

    /**
     * @see java.io.PrintWriter#write(char[], int, int)
     */
    public void write(char[] c, int off, int len)
    {
        lineLength += len;
        super.write(c, off, len);
    }

    /**
     * @see java.io.PrintWriter#write(java.lang.String, int, int)
     */
    public void write(String s, int off, int len)
    {
        lineLength += len;
        super.write(s, off, len);
    }

    /**
     * Terminates the current line by writing the line separator string.
     * The line separator string is defined by the system property
     * <code>line.separator</code>, and is not necessarily a single newline
     * character (<code>'\n'</code>).
     * <p>
     * The line length is reset to zero.
     */
    public void println()
    {
        // Reset happens before the separator is written so that characters written by
        // super.println do not count toward the new line.
        lineLength = 0;
        super.println();
    }

    /**
     * Prints a character by writing it as a one-character array to the
     * underlying writer.
     */
    public void print(char c)
    {
        oneChar[0] = c;
        lineLength += 1;
        super.write(oneChar, 0, 1);
    }

    /**
     * Writes <code>n</code> spaces to the stream.
     *
     * @param n  The number of spaces to write.
     */
    public void indent(int n)
    {
        // write(int) already counts each space in the line length
        while (n-->0) write(' ');
    }

    /**
     * Checks that at least <code>len</code> characters may be written without
     * exceeding the maximum line length.  If not, a line feed followed by
     * <code>indent</code> + 2 spaces is written.
     *
     * @param len     The length of the line which is to be written.
     * @param indent  The amount of desired indentation, in spaces.
     */

    public void ensure(int len, int indent)
    {
        // A break is only inserted before an item, never inside one, so a single item longer than
        // the limit still overflows the line.
        if (lineLength + len > maxLineLength)
        {
            println();
            // Continuation lines are indented two spaces deeper than the given level.
            indent(indent+2);
        }
    }

    /**
     * Writes an item within an xml tag.
     *
     * This method conforms to the following structure:
     * [_][key="][value]["]
     * The base length of the string that will be written is used to determine the
     * amount of overlap with the currently line length and thus if a new line
     * and indent is required.
     *
     * @param key    The string key
     * @param value  The value for the item.
     * @param indent The indent level. Used for if a new line is required to insert.
     * @param escape Is {@link CJIO#xml(String)} used for this value string or not?
     */
  public void writeXmlItem(String key, String value, int indent, boolean escape)
    {
      // The 3 covers the '=' and two quotes; the leading space is not counted. Length is measured
      // before escaping, so escaped output can run past the limit.
      ensure(key.length() + (value == null ? 0 : value.length()) + 3, indent);
      print(' ');
      print(key);
      print('=');
      print('"');
      // Null and empty values both produce key="".
      if (value != null && value.length() > 0)
      {
        if (escape) print(CJIO.xml(value));
        else print(value);
      }
      print('"');
    }

  /**
   * Writes a string to the printwriter and escapes the value with {@link CJIO#xml(String)}.
   */
    public void writeXmlItem(String key, String value, int indent)
    {
      writeXmlItem(key, value, indent, true);
    }

  /**
   * Writes an integer to the printwriter without escaping the value.
   */
    public void writeXmlItem(String key, int value, int indent)
    {
      writeXmlItem(key, CJIO.numToString(value), indent, false);
    }

  /**
   * Writes a long to the printwriter without escaping the value.
   */
    public void writeXmlItem(String key, long value, int indent)
    {
      writeXmlItem(key, CJIO.numToString(value), indent, false);
    }

  /**
   * Writes a boolean to the printwriter without escaping the value.
   */
    public void writeXmlItem(String key, boolean value, int indent)
    {
      writeXmlItem(key, value ? "true" : "false", indent, false);
    }
}
