/*
 * Formats Boolean values as "true" or "false", and keeps the last formatted value so getBoolean
 * can return it after fetch.
 */
package com.callazo.green.report.engine;

public class BooleanField extends Field {
    private Boolean bool;

    protected String format(Object obj) {
        bool = (Boolean) obj;
        return format(bool);
    }

    public Boolean getBoolean(Object obj) {
        fetch(obj);
        return bool;
    }

    public static String format(Boolean bool) {
        if (bool == null)
            return null;
        return bool ? "true" : "false";
    }

    /**
     * Boolean.valueOf gives false for any text but "true" in any case, so "yes" formats as
     * "false".
     */
    public static String format(String value) {
        if (value == null)
            return null;
        return format(Boolean.valueOf(value));
    }
}
