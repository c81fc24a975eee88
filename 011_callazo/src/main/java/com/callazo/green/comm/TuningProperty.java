/*
 * Keeps a class-wide registry of named integer tuning values. createTimeout registers each name
 * once, taking its value from the product property of that name or from the default. getTimeout,
 * setTimeout and the listing methods then look entries up by name. The public int-only constructor
 * makes an unregistered value named "unknown".
 */
package com.callazo.green.comm;

import com.callazo.green.common.CJIO;
import com.callazo.green.common.CJNamedIntValue;
import com.callazo.green.common.CJProduct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 *  TuningProperty system properties for controlling timeout and retry operations
 */
public class TuningProperty extends CJNamedIntValue {
    /**
     * Shared registry that holds one entry per name; the synchronized static methods guard it with
     * the class lock.
     */
    private static List timeoutList = new ArrayList();

    private TuningProperty(String name, int defaultValue) {
        super(name, defaultValue);
    }

    public TuningProperty(int defaultValue) {
        // Values built this way never enter the registry, and toString prints their number instead
        // of the name.
        this("unknown", defaultValue);    //$NON-NLS-1$
    }

    /**
     * Creates a system property if it does not already exist.
     *
     * @param name property name
     * @param defaultValue value used when the product property is not set
     */
    static public synchronized TuningProperty createTimeout(String name, int defaultValue) {
        TuningProperty me = null;
        // Looking up first under the same lock as the add means a repeated name returns the first
        // instance and its value, and the new default is ignored.
        me = getTimeout(name);
        if (me == null) {
            int newvalue = CJProduct.getIntProperty(name, defaultValue);
            me = new TuningProperty(name, newvalue);
            timeoutList.add(me);
        }
        return me;
    }

    public String toString() {
        String name = super.toString();
        if (name.equals("unknown"))    //$NON-NLS-1$
            return CJIO.numToString(getValue());
        return name;
    }

    /**
     * Returns a fresh list of "name=value" strings in registration order, for example
     * "comm_timeout=2000".
     */
    static public synchronized List showTimeouts() {
        List myList = new ArrayList();
        Iterator iter = timeoutList.iterator();
        while (iter.hasNext()) {
            TuningProperty item = (TuningProperty) iter.next();
            String nextItem = item.getName() + "=" + item.getValue();
            myList.add(nextItem);
        }
        return myList;
    }

    static public synchronized Collection getAllTimeouts() {
        // This is a read-only view of the live list, not a copy, so later registrations show up in
        // it.
        return Collections.unmodifiableCollection(timeoutList);
    }

    static public synchronized TuningProperty getTimeout(String name) {
        Iterator it = timeoutList.iterator();
        for (; it.hasNext();) {
            TuningProperty timeout = (TuningProperty) it.next();
            // Linear search that returns the first entry whose name matches exactly, or null when
            // none does.
            if (timeout.getName().equals(name))
                return timeout;
        }
        return null;
    }

    /**
     * An unknown name returns null and nothing is created, so callers must register the name with
     * createTimeout first.
     */
    static public TuningProperty setTimeout(String name, int value) {
        TuningProperty timeout = getTimeout(name);
        if (timeout != null) {
            timeout.setValue(value);
        }
        return timeout;
    }
}
