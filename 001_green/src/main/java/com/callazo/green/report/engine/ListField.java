/*
 * Holds a field whose fetched value is a List of Strings and renders it as one comma-separated
 * string. getList returns whatever list the last format(Object) call stored, so it depends on
 * fetch invoking that override with the fetched value.
 */
package com.callazo.green.report.engine;

import java.util.Iterator;
import java.util.List;

public class ListField extends Field {
    private List list;

    /**
     * override format method to store the fetched <code>List</code>
     */
    protected String format(Object obj) {
        list = (List) obj;
        return format(list);
    }

    public List getList(Object targetObject) {
        fetch(targetObject);
        return list;
    }

    /**
     * for test visibility
     */
    public List getTestList(Object targetObject) {
        return getList(targetObject);
    }

    /**
     * Joins the items with ", ", so ["a", "b", "c"] gives "a, b, c", an empty list gives "" and
     * null gives null; any item that is not a String fails the cast.
     */
    public static String format(List list) {
        if (list == null) {
            return null;
        }
        /*
         * for now just build a comma separated string
         */
        StringBuffer buf = new StringBuffer();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            String item = (String) it.next();
            buf.append(item);
            if (it.hasNext()) {
                buf.append(", ");
            }
        }
        return buf.toString();
    }
}
