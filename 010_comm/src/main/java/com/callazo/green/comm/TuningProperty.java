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
 * A named integer value registered by name in one static list, so the same name always yields the
 * same instance and diagnostics can list every timeout.
 */
public class TuningProperty extends CJNamedIntValue {

    private static List timeoutList = new ArrayList();

    private TuningProperty(String name, int defaultValue) {
        super(name, defaultValue);
    }

    public TuningProperty(int defaultValue) {
        this("unknown", defaultValue);
    }

    /**
     * This function creates timeout values that can be seen through the diagnostics.
     * The initial value comes from the product property of the same name, if present.
     */
    public static synchronized TuningProperty createTimeout(String name, int defaultValue) {
        // The lookup and the add happen under the class lock, so two callers creating the same
        // name get one shared instance; a later defaultValue is ignored once the name exists.
        TuningProperty me = null;
        //See if one exists already if so use it else create a new one
        me = getTimeout( name );
        if ( me == null) {
            int newvalue = CJProduct.getIntProperty(name, defaultValue);
            me = new TuningProperty(name, newvalue);
            timeoutList.add(me);
        }
        return me;
    }

    @Override
    public String toString() {
        String name = super.toString();
        // Instances built with the public constructor carry the name "unknown" and show their
        // number instead.
        if (name.equals("unknown"))
            return CJIO.numToString(getValue());
        else
            return name;
    }

    /**
     * Builds "name=value" strings, for example "connect=5000", in creation order.
     */
    public static synchronized List showTimeouts() {
        List myList = new ArrayList();
        Iterator iter = timeoutList.iterator();
        while (iter.hasNext()) {
            TuningProperty item = (TuningProperty) iter.next();
            String nextItem = item.getName() + "=" + item.getValue();
            myList.add(nextItem);
        }
        return myList;
    }

    /**
     * Read-only view of the live list, not a copy; iterating it without the class lock can race
     * with createTimeout.
     */
    public static synchronized Collection getAllTimeouts() {
        return Collections.unmodifiableCollection(timeoutList);
    }

    /**
     * get a timeout based on its name
     */
    public static synchronized TuningProperty getTimeout(String name) {
        Iterator it = timeoutList.iterator();
        while (it.hasNext()) {
            TuningProperty timeout = (TuningProperty) it.next();
            if (timeout.getName().equals(name))
                return timeout;
        }
        return null;
    }

    /**
     * Set the timeout value for a property
     */
    public static TuningProperty setTimeout(String name, int value)
    {
        // Unknown names are not created here; the caller gets null and nothing changes.
        TuningProperty timeout = getTimeout(name);
        if (timeout != null) {
            timeout.setValue(value);
        }
        return timeout;
    }

    /**
     * checks equality of two TuningProperties on basis of their string value
     */
    public boolean equals(Object o) {
        if (!(o instanceof TuningProperty))
            return false;
        TuningProperty that = (TuningProperty) o;
        if (that.toString().equals(this.toString()))
            return true;
        return false;
    }


}
