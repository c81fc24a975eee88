package com.callazo.green.common;

import java.math.BigInteger;
import java.util.Comparator;

/**
 * Compares runs of decimal digits by their value, so "9" sorts before "10" and "007" equals "7",
 * whatever their length.
 */
public class StringIntegerComparator implements Comparator<String> {
    public int compare(String number1, String number2) {
        // Text that is not an optionally signed run of digits throws NumberFormatException, and
        // null throws NullPointerException.
        return new BigInteger(number1).compareTo(new BigInteger(number2));
    }
}
