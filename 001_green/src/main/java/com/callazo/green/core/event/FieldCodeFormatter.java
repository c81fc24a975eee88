/*
 * Turns a raw field value string into display text according to a one-letter type code and a style
 * string. getFormatter picks the subclass from the type: C, L and R justify to a width, D
 * reformats a date and N reformats a number. Any other code, or a code longer than one character,
 * raises CJException. Each formatter keeps the type and style it was built with and reads the
 * style again on every format call, so a bad style only shows up when format runs. Parse and
 * pattern errors from the Java text classes are rethrown as CJException.
 */
package com.callazo.green.core.event;

import com.callazo.green.common.CJException;
import com.callazo.green.common.LanguageManager;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Abstract base class for classes that can do formatting based on the type field
 * specifier.
 */
public abstract class FieldCodeFormatter {
    /**
     * One-letter format code, which JustifyFormatter reads again to choose the padding side.
     */
    protected String type;
    /**
     * Its meaning depends on the subclass: a SimpleDateFormat pattern, a DecimalFormat pattern, or
     * a decimal width.
     */
    protected String style;

    protected FieldCodeFormatter(String type, String style) {
        this.type = type;
        this.style = style;
    }

    /**
     * Format a field using the specialization of this class and return the resulting
     * string.
      */
    public abstract String format(String fieldCodeStr) throws CJException;

    /**
     * Get the proper formatter for the given type and style.
     */
    public static FieldCodeFormatter getFormatter(String type, String style) throws CJException {
        // Codes are matched case-sensitively here, so "c" or "Date" fall through to the exception
        // below.
        if (type.length() == 1) {
            char c = type.charAt(0);

            switch(c) {
                case 'C':
                case 'L':
                case 'R':
                    return new JustifyFormatter(type, style);
                case 'D':
                    return new DateFormatter(type, style);
                case 'N':
                    return new NumberFormatter(type, style);
                default:
                    break;
            }
        }

        throw new CJException("Unknown format type \"" + type + "\"");
   }

    public static class DateFormatter extends FieldCodeFormatter {
        protected DateFormatter(String type, String style) {
            super(type, style);
        }

        /**
         * Parses the input with the system date format from LanguageManager, then prints it with
         * style as the SimpleDateFormat pattern. An invalid pattern raises
         * IllegalArgumentException, which the outer catch turns into CJException, while an
         * unparsable date gets its own message.
         */
        public String format(String fieldCodeStr) throws CJException {
            try {
                DateFormat df = new SimpleDateFormat(style);
                DateFormat dateParser = LanguageManager.getSystemDateFormat();

                try {
                    Date date = dateParser.parse(fieldCodeStr);
                    return df.format(date);
                } catch(ParseException e) {
                    throw new CJException("Cannot parse date \"" + fieldCodeStr + "\"");
                }
            } catch (IllegalArgumentException e) {
                throw new CJException(e.getMessage());
            }
        }
    }

    public static class NumberFormatter extends FieldCodeFormatter {
        protected NumberFormatter(String type, String style) {
            super(type, style);
        }

        public String format(String fieldCodeStr) throws CJException {
            try {
                NumberFormat nf = new DecimalFormat(style);

                try {
                    // A decimal point selects double parsing, otherwise the text must fit an int;
                    // e.g. "3.14" with style "0.0" gives "3.1", and "42" with style "000" gives
                    // "042".
                    if (fieldCodeStr.indexOf('.') >= 0) {
                        double d = Double.parseDouble(fieldCodeStr);
                        return nf.format(d);
                    } else {
                        int i = Integer.parseInt(fieldCodeStr);
                        return nf.format(i);
                    }
                } catch(NumberFormatException e) {
                    throw new CJException("Cannot parse number \"" + fieldCodeStr + "\"");
                }
            } catch (IllegalArgumentException e) {
                throw new CJException(e.getMessage());
            }
        }
    }

    public static class JustifyFormatter extends FieldCodeFormatter {
        protected JustifyFormatter(String type, String style) {
            super(type, style);
        }

        public String format(String fieldCodeStr) throws CJException {
            int width = 0;

            try {
                width = Integer.parseInt(style);
            } catch(NumberFormatException e) {
                throw new CJException("Cannot parse width \"" + style + "\"");
            }

            // Width must parse as an integer from 1 to 999. Longer input is cut to the width, and
            // an exact fit is returned unpadded.
            if (width < 1 || width > 999)
                throw new CJException("Width of \"" + style + "\" must be from 1 to 999");

            if (fieldCodeStr.length() > width) {
                fieldCodeStr = fieldCodeStr.substring(0, width);
            }

            int len = fieldCodeStr.length();

            if (len == width)
                return fieldCodeStr;

            int leftPad = 0, rightPad = 0;

            if (type.equalsIgnoreCase("L")) {
                rightPad = width - len;
            } else if (type.equalsIgnoreCase("R")) {
                leftPad = width - len;
            } else {
                // Centering puts the odd extra space on the right: width 6 and "abc" give leftPad
                // 1 and rightPad 2, producing " abc  ".
                leftPad = (width - len) / 2;
                rightPad = width - len - leftPad;
            }

            StringBuffer buf = new StringBuffer(width);

            // The post-decrement test appends exactly leftPad spaces, and none when it is zero.
            for(int i = leftPad; i-- > 0; )
                buf.append(' ');

            buf.append(fieldCodeStr);

            for(int i = rightPad; i-- > 0; )
                buf.append(' ');

            return buf.toString();
        }
    }
}
