/*
 * For old server revision 9 or later, copies the equipment info "metric" flag, read with false as
 * its default, into the program/cp_options/metric parameter. If either node is missing, the
 * CoreNotFoundException is swallowed and nothing is written.
 */
package com.callazo.green.core.data.fixup;

import com.callazo.green.core.data.BooleanData;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreNotFoundException;

public class CpMetricSetting implements EquipmentDefinitionFixup {
    public boolean isValid(int serverRevision) {
        return serverRevision >= 9;
    }

    public void fixupDefinition(CoreEquipmentNode eqDef, Context context) throws Exception {
        try {
            boolean metricSetting = eqDef.getEquipmentInfoNode("metric").asBoolean().getValue(false);
            BooleanData metricParameter = eqDef.evalToNode("program/cp_options/metric").asBoolean();
            metricParameter.setValue(metricSetting);
        } catch (CoreNotFoundException ignored) {
        }
    }
}
