/*
 * Static helpers for command-line text: splitting a line into whitespace-separated tokens and
 * joining them back, dropping consumed arguments from an array, escaping characters above 255 and
 * lone newlines, and replacing ".." with "~parent". None of them modifies its input.
 */
package com.callazo.green.core.process;

import java.util.StringTokenizer;

public class CommandLineUtils
{
    /**
     * Returns a new array without the first count entries, e.g. {"cmd","-x","f"} with count 1
     * gives {"-x","f"}; a count above args.length makes the size negative and throws.
     */
    public static String[] leftShiftArgs(String[] args, int count)
    {
        // shift args, after processing an operand, so later parts can be at args[1]
        String[] newArgs = new String[args.length - count];
        System.arraycopy(args, count, newArgs, 0, args.length - count);
        return newArgs;

    }

    /**
     * Removes count entries starting at index start by copying the prefix and moving the tail
     * down, e.g. {"a","b","c","d"} with start 1, count 2 gives {"a","d"}.
     */
    public static String[] leftShiftArgs(String[] args, int start, int count)
    {
        // shift args, after processing an operand, so later parts can be at args[1]
        String[] newArgs = new String[args.length - count];
        System.arraycopy(args, 0, newArgs, 0, start);
        System.arraycopy(args, start + count, newArgs, start, args.length - count - start);
        return newArgs;

    }

    /**
     * Splits on spaces, tabs and line breaks only, with no quoting; runs of whitespace give no
     * empty tokens, and a blank line gives an empty array.
     */
    public static String[] splitArgs(String commandLine)
    {
        // break command string up into args

        StringTokenizer tokens = new StringTokenizer(commandLine, " \t\n\r");
        int count = tokens.countTokens();
        String[] parts = new String[count];
        for (int i = 0; i < count; i++)
            parts[i] = tokens.nextToken();
        return parts;
    }

    public static String unsplitArgs(String[] args)
    {
        return unsplitArgs(args, 0);
    }

    /**
     * Joins with single spaces and no trailing space; an offset at or past the end gives "".
     */
    public static String unsplitArgs(String[] args, int offset)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = offset; i < args.length; i++)
        {
            buf.append(args[i]);
            if (i < args.length-1)
                buf.append(" ");
        }

        return buf.toString();
    }

    public static String escapeUnicodeAndNewlines(String in, int off, int len)
    {
        // Stays null until a character needs changing, so unchanged input comes back as the same
        // String instance.
        StringBuffer out = null;
        final int end = off + len;
        for (int i = off; i < end; i++)
        {
            char ch = in.charAt(i);
            if (ch > 255)
            {
                if (out == null)
                {
                    out = new StringBuffer(in.length() + 20);
                    out.append(in.substring(0, i));
                }

                out.append("\\u");
                out.append(Character.forDigit(ch >> 12, 16));
                out.append(Character.forDigit((ch & 0x0f00) >> 8, 16));
                out.append(Character.forDigit((ch & 0x00f0) >> 4, 16));
                out.append(Character.forDigit(ch & 0x000f, 16));
            }
            else if (ch == '\n' && (i == 0 || in.charAt(i-1) != '\r'))
            {
                if (out == null)
                {
                    out = new StringBuffer(in.length() + 20);
                    out.append(in.substring(0, i));
                }
                // Only a \n not already preceded by \r is expanded, so "a\nb" becomes "a\r\nb" and
                // existing \r\n pairs stay as they are.
                out.append("\r\n");
            }
            else if (out != null)
            {
                out.append(ch);
            }
        }

        return out == null ? in : out.toString();
    }

    public static String convertDotDots(String in)
    {
        StringBuffer out = new StringBuffer(in);
        // Each match is replaced in place and the search resumes one past its start; "~parent"
        // holds no dots, so "a..b" becomes "a~parentb" and "a...b" becomes "a~parent.b".
        for (int i=out.toString().indexOf("..");i!=-1;i=out.toString().indexOf("..", i+1))
        {
            out.delete(i,i+2);
            out.insert(i,"~parent");
        }
        return out.toString();
    }

}
