/*
 * Range exception that also carries the maximum allowed length, so a catcher can report the limit.
 */
package com.callazo.green.common;

public class CJDataValueLengthException extends CJDataValueRangeException {
    private int maxLen;

    public CJDataValueLengthException(String msg, int maxLen) {
        super(msg);
        this.maxLen = maxLen;
    }

    public int getMaxLen() {
        return maxLen;
    }
}
