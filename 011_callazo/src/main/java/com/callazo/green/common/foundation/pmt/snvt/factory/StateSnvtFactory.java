/*
 * Builds an Snvt of the given type with two elements, byte0 and byte1, paired with 0 and 1. This
 * is the first half of the State64SnvtFactory layout. Each call builds a new list.
 */
package com.callazo.green.common.foundation.pmt.snvt.factory;

import com.callazo.green.common.foundation.pmt.snvt.Element;
import com.callazo.green.common.foundation.pmt.snvt.ElementImpl;
import com.callazo.green.common.foundation.pmt.snvt.Snvt;
import com.callazo.green.common.foundation.pmt.snvt.SnvtImpl;
import com.callazo.green.common.foundation.pmt.snvt.SnvtType;

import java.util.ArrayList;
import java.util.List;

public class StateSnvtFactory implements SnvtFactory {

    public Snvt createSnvt(SnvtType type) {
        List<Element> elements = new ArrayList<Element>();
        elements.add(new ElementImpl("byte0", 0));
        elements.add(new ElementImpl("byte1", 1));
        return new SnvtImpl(type, elements);
    }
}
