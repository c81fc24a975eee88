/*
 * Builds an Snvt of the given type with seven status elements. The mode comes first at 0. Six
 * percentage fields follow at 1 through 6: primary heat, secondary heat, cool, economizer, fan and
 * in-alarm. The number paired with each name always equals its position in the list. Each call
 * builds a new list.
 */
package com.callazo.green.common.foundation.pmt.snvt.factory;

import com.callazo.green.common.foundation.pmt.snvt.Element;
import com.callazo.green.common.foundation.pmt.snvt.ElementImpl;
import com.callazo.green.common.foundation.pmt.snvt.Snvt;
import com.callazo.green.common.foundation.pmt.snvt.SnvtImpl;
import com.callazo.green.common.foundation.pmt.snvt.SnvtType;

import java.util.ArrayList;
import java.util.List;

public class HvacStatusSnvtFactory implements SnvtFactory {

    public Snvt createSnvt(SnvtType type) {
        List<Element> elements = new ArrayList<Element>();
        elements.add(new ElementImpl("mode", 0));
        elements.add(new ElementImpl("%_primary_heat_output", 1));
        elements.add(new ElementImpl("%_secondary_heat_output", 2));
        elements.add(new ElementImpl("%_cool_output", 3));
        elements.add(new ElementImpl("%_econ_output", 4));
        elements.add(new ElementImpl("%_fan_output", 5));
        elements.add(new ElementImpl("%_in_alarm", 6));
        return new SnvtImpl(type, elements);
    }
}
