/*
 * Builds an Snvt of the given type with three override elements: a state, a percent of full state
 * and a flow in liters per second, paired with 0, 1 and 2 in the order added. Each call builds a
 * new list.
 */
package com.callazo.green.common.foundation.pmt.snvt.factory;

import com.callazo.green.common.foundation.pmt.snvt.Element;
import com.callazo.green.common.foundation.pmt.snvt.ElementImpl;
import com.callazo.green.common.foundation.pmt.snvt.Snvt;
import com.callazo.green.common.foundation.pmt.snvt.SnvtImpl;
import com.callazo.green.common.foundation.pmt.snvt.SnvtType;

import java.util.ArrayList;
import java.util.List;

public class HvacOverrideSnvtFactory implements SnvtFactory {

    public Snvt createSnvt(SnvtType type) {
        List<Element> elements = new ArrayList<Element>();
        elements.add(new ElementImpl("State", 0));
        elements.add(new ElementImpl("%_of_full_state", 1));
        elements.add(new ElementImpl("liters_per_second", 2));
        return new SnvtImpl(type, elements);
    }
}
