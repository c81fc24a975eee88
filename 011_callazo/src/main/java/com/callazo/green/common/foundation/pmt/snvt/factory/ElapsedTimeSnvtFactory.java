/*
 * Builds an Snvt of the given type whose five elements run from the largest unit to the smallest:
 * day, hour, minute, second and millisecond, paired with 0 through 4 in the order added. Each call
 * builds its own list, so callers get separate element sets.
 */
package com.callazo.green.common.foundation.pmt.snvt.factory;

import com.callazo.green.common.foundation.pmt.snvt.Element;
import com.callazo.green.common.foundation.pmt.snvt.ElementImpl;
import com.callazo.green.common.foundation.pmt.snvt.Snvt;
import com.callazo.green.common.foundation.pmt.snvt.SnvtImpl;
import com.callazo.green.common.foundation.pmt.snvt.SnvtType;

import java.util.ArrayList;
import java.util.List;

public class ElapsedTimeSnvtFactory implements SnvtFactory {

    public Snvt createSnvt(SnvtType type) {
        List<Element> elements = new ArrayList<Element>();
        elements.add(new ElementImpl("day", 0));
        elements.add(new ElementImpl("hour", 1));
        elements.add(new ElementImpl("minute", 2));
        elements.add(new ElementImpl("second", 3));
        elements.add(new ElementImpl("millisecond", 4));
        return new SnvtImpl(type, elements);
    }
}
