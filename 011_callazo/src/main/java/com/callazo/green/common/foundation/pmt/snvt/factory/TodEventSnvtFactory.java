/*
 * Builds an Snvt of the given type with three schedule elements: current state, next state and
 * time to next state, paired with 0, 1 and 2 in the order added. Each call builds a new list.
 */
package com.callazo.green.common.foundation.pmt.snvt.factory;

import com.callazo.green.common.foundation.pmt.snvt.Element;
import com.callazo.green.common.foundation.pmt.snvt.ElementImpl;
import com.callazo.green.common.foundation.pmt.snvt.Snvt;
import com.callazo.green.common.foundation.pmt.snvt.SnvtImpl;
import com.callazo.green.common.foundation.pmt.snvt.SnvtType;

import java.util.ArrayList;
import java.util.List;

public class TodEventSnvtFactory implements SnvtFactory {

    public Snvt createSnvt(SnvtType type) {
        List<Element> elements = new ArrayList<Element>();
        elements.add(new ElementImpl("current_state", 0));
        elements.add(new ElementImpl("next_state", 1));
        elements.add(new ElementImpl("time_to_next_state", 2));
        return new SnvtImpl(type, elements);
    }
}
