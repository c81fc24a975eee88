package com.callazo.green.common;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The StringWithNumbersComparator allows specified string data to take any
 * form of mix-ups of strings like "2F-3", "3B-2", "2D-1". The method compare
 * can give a description of how the string compares to another string in a
 * locale-specific manner.
 */
public class StringWithNumbersComparator implements Comparator<String> {
    /**
     * Built from the locale given to the constructor; used both for all-text strings and for the
     * text runs inside mixed strings.
     */
    private Collator stringCollator;
    private static final StringIntegerComparator numberComparator = new StringIntegerComparator();
    private static final Pattern numberPattern = Pattern.compile("[0-9]+");
    private static final Pattern stringPattern = Pattern.compile("[^0-9]+");

    /**
     * Allocates a StringWithNumbersComparator object and sets the Collator to
     * provide the specified locale.
     *
     * @param locale The Locale that the collator has to be set for.
     */
    public StringWithNumbersComparator(Locale locale) {
        stringCollator = Collator.getInstance(locale);
    }

    /**
     * Compares two strings for order. Returns a negative integer, zero, or a
     * positive integer as the first argument is less than, equal to, or greater
     * than the second. Treats numbers in strings as numeric if possible.
     * <p/>
     * In the event of a tie, a simple character length comparison is used.
     *
     * @param equip1 The first string to check
     * @param equip2 The second string to check
     * @return An integer indicating the relationship between the two strings.
     */
    @Override
    public int compare(String equip1, String equip2) {
        if (equip1 == null) {
            equip1 = "";
        }
        if (equip2 == null) {
            equip2 = "";
        }

        // Strings with no digits at all skip the run-by-run walk and are ordered purely by the
        // collator.
        if (!hasNumbers(equip1) && !hasNumbers(equip2)) {
            // just use usual means of comparison.
            return stringCollator.compare(equip1, equip2);
        }

        int result = 0;
        int matchEnd1 = 0, matchEnd2 = 0;
        boolean useNumberMatch = false;

        // Use these matchers in order to check numbers in strings and strings in strings.
        Matcher mnum1 = numberPattern.matcher(equip1);
        Matcher mnum2 = numberPattern.matcher(equip2);
        Matcher mstr1 = stringPattern.matcher(equip1);
        Matcher mstr2 = stringPattern.matcher(equip2);

        // see if either string is empty.
        boolean isEquip1Empty = equip1.length() == 0;
        boolean isEquip2Empty = equip2.length() == 0;

        // An empty string sorts before any non-empty one, and two empty strings tie before the
        // length check.
        if (!isEquip1Empty && !isEquip2Empty) {

            // check whether each string starts with a number or not.
            boolean isEquip1Digit = Character.isDigit(equip1.charAt(0));
            boolean isEquip2Digit = Character.isDigit(equip2.charAt(0));

            // Comparison starts in number mode only when both strings open with digits, so "2F-3"
            // vs "3B-2" first compares 2 with 3.
            if (isEquip1Digit && isEquip2Digit) {
                useNumberMatch = true;
            } else if (isEquip1Digit || isEquip2Digit) {
                // if only one string starts with a digit, the non-digit one is
                // greater
                result = isEquip1Digit ? -1 : 1;
            } else {
                useNumberMatch = false;
            }

            // Runs alternate between digits and non-digits, starting at matchEnd1/matchEnd2; each
            // pass compares the next run of the current kind in both strings.
            while (result == 0) {
                if (useNumberMatch) {
                    result = checkNext(mnum1, mnum2, matchEnd1, equip1.length(), matchEnd2, equip2.length(), numberComparator);
                    // Once either matcher reaches its input end, the remaining text is not
                    // compared; any tie is settled by length below.
                    if (mnum1.hitEnd() || mnum2.hitEnd()) {
                        break;
                    }
                    if (result == 0) {
                        matchEnd1 = mnum1.end();
                        matchEnd2 = mnum2.end();
                    }
                } else {
                    result = checkNext(mstr1, mstr2, matchEnd1, equip1.length(), matchEnd2, equip2.length(), stringCollator);
                    if (mstr1.hitEnd() || mstr2.hitEnd()) {
                        break;
                    }
                    if (result == 0) {
                        matchEnd1 = mstr1.end();
                        matchEnd2 = mstr2.end();
                    }
                }
                // Switch kinds only while both strings still have text; when one is used up the
                // loop stops.
                if (matchEnd1 < equip1.length() && matchEnd2 < equip2.length()) {
                    useNumberMatch = !useNumberMatch;
                } else {
                    break;
                }
            }

        } else if (isEquip1Empty && isEquip2Empty) {
            result = 0;
        } else {
            result = isEquip1Empty ? -1 : 1;
        }

        // in the event of a tie, compare their string lengths
        if (result == 0) {
            // Ties fall back to length, so "A1" sorts before "A01" when the number comparator
            // counts them equal.
            result = equip1.length() - equip2.length();
        }

        return result;
    }

    /**
     * Determines if this string contains any numeric characters. Used as a quick
     * check in deciding whether to attempt an integer comparison.
     */
    private boolean hasNumbers(String equip) {
        int len = equip.length();
        for (int i = 0; i < len; i++) {
            if (Character.isDigit(equip.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the run that starts exactly at each offset (lookingAt, not find). If only one
     * string has a run of this kind there, that string is greater: an ended string or one lacking
     * the run gives -1 for the first, 1 for the second.
     */
    private int checkNext(Matcher num1, Matcher num2, int matchEnd1, int length1, int matchEnd2, int length2, Comparator theComparator) {
        int result = 0;
        num1.region(matchEnd1, length1);
        boolean lookingAtNumber1 = num1.lookingAt();
        num2.region(matchEnd2, length2);
        boolean lookingAtNumber2 = num2.lookingAt();
        if (lookingAtNumber1 && lookingAtNumber2) {
            String group1 = num1.group();
            String group2 = num2.group();
            result = theComparator.compare(group1, group2);
        } else if (num1.hitEnd() && num2.hitEnd()) {
            result = 0;
        } else if (num1.hitEnd() || !lookingAtNumber1) {
            result = -1;
        } else if (num2.hitEnd() || !lookingAtNumber2) {
            result = 1;
        }
        return result;
    }
}
