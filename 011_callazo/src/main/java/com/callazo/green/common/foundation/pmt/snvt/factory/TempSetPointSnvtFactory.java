/*
 * Builds an Snvt of the given type with six Celsius setpoint elements. Cooling for occupied,
 * standby and unoccupied comes at 0 to 2, then heating for the same three modes at 3 to 5. So each
 * heating element sits three above its cooling partner: standby heat is 4 and standby cool is 1.
 */
package com.callazo.green.common.foundation.pmt.snvt.factory;

import com.callazo.green.common.foundation.pmt.snvt.Element;
import com.callazo.green.common.foundation.pmt.snvt.ElementImpl;
import com.callazo.green.common.foundation.pmt.snvt.Snvt;
import com.callazo.green.common.foundation.pmt.snvt.SnvtImpl;
import com.callazo.green.common.foundation.pmt.snvt.SnvtType;

import java.util.ArrayList;
import java.util.List;

public class TempSetPointSnvtFactory implements SnvtFactory {

    public Snvt createSnvt(SnvtType type) {
        List<Element> elements = new ArrayList<Element>();
        elements.add(new ElementImpl("celsius_occ_cool", 0));
        elements.add(new ElementImpl("celsius_standby_cool", 1));
        elements.add(new ElementImpl("celsius_unocc_cool", 2));
        elements.add(new ElementImpl("celsius_occ_heat", 3));
        elements.add(new ElementImpl("celsius_standby_heat", 4));
        elements.add(new ElementImpl("celsius_unocc_heat", 5));
        return new SnvtImpl(type, elements);
    }
}
