/*
 * Converts booleans to 1 or 0 and back, treating any nonzero int as true. For string input, only
 * "true" in any case maps to 1, and the int parse throws on non-numbers.
 */
package com.callazo.green.toolscommon.utility.foundation;

public class BooleanBit {
    public static int toBit(boolean bool){
        return bool? 1:0;
    }
    public static int toBit(String bool){
        return toBit(Boolean.valueOf(bool));
    }
    public static boolean toBoolean(int b){
        return b!=0;
    }
    public static boolean toBoolean(String b){
        return toBoolean(Integer.valueOf(b));
    }
}
