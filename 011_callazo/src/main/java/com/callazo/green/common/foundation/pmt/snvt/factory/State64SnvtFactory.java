/*
 * Builds an Snvt of the given type with four elements, byte0 to byte3. Each name is paired with
 * its own digit, 0 through 3. StateSnvtFactory builds the same layout cut down to the first two
 * elements. Each call builds a new list.
 */
package com.callazo.green.common.foundation.pmt.snvt.factory;

import com.callazo.green.common.foundation.pmt.snvt.Element;
import com.callazo.green.common.foundation.pmt.snvt.ElementImpl;
import com.callazo.green.common.foundation.pmt.snvt.Snvt;
import com.callazo.green.common.foundation.pmt.snvt.SnvtImpl;
import com.callazo.green.common.foundation.pmt.snvt.SnvtType;

import java.util.ArrayList;
import java.util.List;

public class State64SnvtFactory implements SnvtFactory {

    public Snvt createSnvt(SnvtType type) {
        List<Element> elements = new ArrayList<Element>();
        elements.add(new ElementImpl("byte0", 0));
        elements.add(new ElementImpl("byte1", 1));
        elements.add(new ElementImpl("byte2", 2));
        elements.add(new ElementImpl("byte3", 3));
        return new SnvtImpl(type, elements);
    }
}
