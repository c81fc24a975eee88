/*
 * Builds an Snvt of the given type with three chiller elements in a fixed order: run mode,
 * operation mode and state, paired with 0, 1 and 2. Each call builds a new element list, so no two
 * returned objects start from the same list.
 */
package com.callazo.green.common.foundation.pmt.snvt.factory;

import com.callazo.green.common.foundation.pmt.snvt.Element;
import com.callazo.green.common.foundation.pmt.snvt.ElementImpl;
import com.callazo.green.common.foundation.pmt.snvt.Snvt;
import com.callazo.green.common.foundation.pmt.snvt.SnvtImpl;
import com.callazo.green.common.foundation.pmt.snvt.SnvtType;

import java.util.ArrayList;
import java.util.List;

public class ChillerStatusSnvtFactory implements SnvtFactory {

    public Snvt createSnvt(SnvtType type) {
        List<Element> elements = new ArrayList<Element>();
        elements.add(new ElementImpl("chiller_run_mode", 0));
        elements.add(new ElementImpl("chiller_oper_mode", 1));
        elements.add(new ElementImpl("chiller_state", 2));
        return new SnvtImpl(type, elements);
    }
}
