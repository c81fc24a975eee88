/*
 * Builds an Snvt of the given type with six calendar elements, largest unit first: year, month,
 * day, hour, minute, second, paired with 0 to 5. Unlike ElapsedTimeSnvtFactory, where day is 0,
 * day here is 2. Each call builds a new list.
 */
package com.callazo.green.common.foundation.pmt.snvt.factory;

import com.callazo.green.common.foundation.pmt.snvt.Element;
import com.callazo.green.common.foundation.pmt.snvt.ElementImpl;
import com.callazo.green.common.foundation.pmt.snvt.Snvt;
import com.callazo.green.common.foundation.pmt.snvt.SnvtImpl;
import com.callazo.green.common.foundation.pmt.snvt.SnvtType;

import java.util.ArrayList;
import java.util.List;

public class TimeStampSnvtFactory implements SnvtFactory {

    public Snvt createSnvt(SnvtType type) {
        List<Element> elements = new ArrayList<Element>();
        elements.add(new ElementImpl("year", 0));
        elements.add(new ElementImpl("month", 1));
        elements.add(new ElementImpl("day", 2));
        elements.add(new ElementImpl("hour", 3));
        elements.add(new ElementImpl("minute", 4));
        elements.add(new ElementImpl("second", 5));
        return new SnvtImpl(type, elements);
    }
}
