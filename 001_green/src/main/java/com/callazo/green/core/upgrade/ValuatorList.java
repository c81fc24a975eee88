package com.callazo.green.core.upgrade;

import com.callazo.green.core.data.CoreNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implements a Valuator by concatenating a list of Valuators.
 */
public class ValuatorList extends ArrayList
{
    /**
     * Concatenates each valuator's result in list order; an empty list gives "". Every element
     * must be a Valuator or a ClassCastException is thrown.
     */
    public String getValue(final CoreNode node)
    {
        // No valuators -- return empty string

        if(isEmpty())
            return "";

        // Just one valuator -- don't create a string buffer

        if(size() == 1)
        {
            // A single valuator's result is returned as is, including null.
            final Valuator valuator = (Valuator)get(0);
            return valuator.getValue(node);
        }

        // More than one -- create a string buffer and append each.

        final StringBuffer buf = new StringBuffer();
        final Iterator it = iterator();
        while(it.hasNext())
        {
            final Valuator valuator = (Valuator)it.next();
            buf.append(valuator.getValue(node));
        }

        return buf.toString();
    }
}
