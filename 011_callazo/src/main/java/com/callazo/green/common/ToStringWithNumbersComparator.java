/*
 * Orders objects by their toString text, comparing runs of digits and runs of other characters
 * piece by piece. Digit runs go to a shared StringIntegerComparator and other runs to a Collator
 * for the given locale. compare walks both strings in step, uses checkNext to match the next run
 * of the current kind at each string's index, and switches kind after each tie. Text with no
 * digits at all goes straight to the collator.
 */
package com.callazo.green.common;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Comparator that parses object strings for numbers and string, then applies
 * StringIntegerComparator and collator.compare sequentially.
 */
@SuppressWarnings({"JavadocReference"})
public class ToStringWithNumbersComparator implements Comparator {
    private Collator stringCollator;
    private static final StringIntegerComparator numberComparator = new StringIntegerComparator();
    private static final Pattern numberPattern = Pattern.compile("[0-9]+");
    private static final Pattern stringPattern = Pattern.compile("[^0-9]+");

    public ToStringWithNumbersComparator(final Locale locale) {
        stringCollator = Collator.getInstance(locale);
    }

    public int compare(Object o1, Object o2) {
        String str1 = o1.toString();
        String str2 = o2.toString();

        // Guards against a toString that returns null; that text is then treated as empty.
        if (str1 == null) {
            str1 = "";
        }
        if (str2 == null) {
            str2 = "";
        }

        // no numbers, just use collator
        if (!hasNumbers(str1) && !hasNumbers(str2)) {
            return stringCollator.compare(str1, str2);
        }

        int result = 0;
        int str1Index = 0;
        int str2Index = 0;
        boolean tryNumber = false;
        Matcher str1NumberMatcher = numberPattern.matcher(str1);
        Matcher str2NumberMatcher = numberPattern.matcher(str2);
        Matcher str1StringMatcher = stringPattern.matcher(str1);
        Matcher str2StringMatcher = stringPattern.matcher(str2);

        boolean isEmpty1 = str1.length() == 0;
        boolean isEmpty2 = str2.length() == 0;

        // check for empty strings
        if (!isEmpty1 && !isEmpty2) {
            // check for numbers at start of string
            boolean isDig1 = Character.isDigit(str1.charAt(0));
            boolean isDig2 = Character.isDigit(str2.charAt(0));

            if (isDig1 && isDig2) {
                tryNumber = true;
            } else if (!isDig1 && !isDig2) {
                tryNumber = false;
            } else {
                // When one string starts with a digit and the other does not, the digit one sorts
                // first, e.g. "7b" before "b7"; the nonzero result skips the loop.
                result = isDig1 ? -1 : 1;
            }

            // alternately compare integers and strings sequentially
            while (result == 0) {
                if (tryNumber) {
                    result = checkNext(str1NumberMatcher, str2NumberMatcher, str1Index, str1.length(),
                                       str2Index, str2.length(), numberComparator);
                    // Stops once either matcher ran into the end of its input; a tie goes to the
                    // string that still has characters left.
                    if (str1NumberMatcher.hitEnd() || str2NumberMatcher.hitEnd()) {
                        // hitEnd is true when the run reached the end of its string. On a tie, the
                        // string that ended sorts first: "a1" comes before "a1b" when
                        // numberComparator ties "1" with "1", since Boolean.compare(false, true)
                        // is -1.
                        if (result == 0) {
                            result = Boolean.compare(str2NumberMatcher.hitEnd(), str1NumberMatcher.hitEnd());
                        }
                        break;
                    }

                    if (result == 0) {
                        // Indexes advance only on a tie; any other result ends the loop at the
                        // while test.
                        str1Index = str1NumberMatcher.end();
                        str2Index = str2NumberMatcher.end();
                    }

                } else {
                    result = checkNext(str1StringMatcher, str2StringMatcher, str1Index, str1.length(),
                                       str2Index, str2.length(), stringCollator);
                    if (str1StringMatcher.hitEnd() || str2StringMatcher.hitEnd()) {
                        if (result == 0) {
                            result = Boolean.compare(str2StringMatcher.hitEnd(), str1StringMatcher.hitEnd());
                        }
                        break;
                    }

                    if (result == 0) {
                        str1Index = str1StringMatcher.end();
                        str2Index = str2StringMatcher.end();
                    }
                }

                if (str1Index >= str1.length() || str2Index >= str2.length()) {
                    break;
                }
                // Runs alternate, so the next pass matches the other kind of run, starting where
                // this run ended.
                tryNumber = !tryNumber;
            }
        } else { // one or more strings is zero length
            if (isEmpty1 && isEmpty2) {
                result = 0;
            } else {
                // An empty string sorts before any nonempty one.
                result = isEmpty1 ? -1 : 1;
            }
        }
        return result;
    }

    private boolean hasNumbers(final String s) {
        int len = s.length();
        for (int i = 0; i < len; i++) {
            if (Character.isDigit(s.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    // Returns the comparator's result when both strings have a run of the wanted kind at their
    // index. Otherwise it returns 0 when both reached their end, and -1 or 1 so that the side that
    // reached its end, or has the other kind of run there, sorts first.
    private int checkNext(final Matcher matcher1, final Matcher matcher2,
                          final int index1, final int len1,
                          final int index2, final int len2,
                          final Comparator comparator) {
        int result = 0;
        // Setting the region makes lookingAt require the run to start exactly at the given index.
        matcher1.region(index1, len1);
        boolean str1Match = matcher1.lookingAt();
        matcher2.region(index2, len2);
        boolean str2Match = matcher2.lookingAt();
        // check if match at position
        if (str1Match && str2Match) {
            String m1 = matcher1.group();
            String m2 = matcher2.group();
            result = comparator.compare(m1, m2);
        } else if (matcher1.hitEnd() && matcher2.hitEnd()) {
            // both matchers reached the end, treat as equal
        } else if (matcher1.hitEnd() || !str1Match) {
            result = -1;
        } else if (matcher2.hitEnd() || !str2Match) {
            result = 1;
        }
        return result;
    }
}
