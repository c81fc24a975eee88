/*
 * Builds an Snvt of the given type holding a single element, paired with the number 0 and an
 * empty-string name. Each call puts it in a new list.
 */
package com.callazo.green.common.foundation.pmt.snvt.factory;

import com.callazo.green.common.foundation.pmt.snvt.Element;
import com.callazo.green.common.foundation.pmt.snvt.ElementImpl;
import com.callazo.green.common.foundation.pmt.snvt.Snvt;
import com.callazo.green.common.foundation.pmt.snvt.SnvtImpl;
import com.callazo.green.common.foundation.pmt.snvt.SnvtType;

import java.util.ArrayList;
import java.util.List;

public class BasicSnvtFactory implements SnvtFactory {

    public Snvt createSnvt(SnvtType type) {
        List<Element> elements = new ArrayList<Element>();
        elements.add(new ElementImpl("", 0));
        return new SnvtImpl(type, elements);
    }
}
